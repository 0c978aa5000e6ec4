package com.norvelor.encuratecore.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;

import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.BuildingMapModel;
import com.norvelor.encuratecore.models.StyleModel;

/**
 * Segmented radio-button header with one equal-width button per map; button ids equal their index
 * in the maps array, so child order, id and maps index all line up.
 */
public class MapHeaderMenu extends RadioGroup {

    private BuildingMapModel[] maps = new BuildingMapModel[0];

    public MapHeaderMenu(Context context) {
        this(context, null);
    }

    public MapHeaderMenu(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /** init ***************************************
     * desc: build out each of our menu items
     * @param maps the array of maps we will use to create each button
     * @param onClickListener: a function to call when a button is pressed
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ResourceAsColor"})
    public void init(Context ctx, BuildingMapModel[] maps, StyleModel mapMenuStyle, View.OnClickListener onClickListener) {
        // this.maps points to the caller's array, so later changes to that array are seen by
        // setActiveMenuItem.
        this.maps = maps;

        // get our screen width and apply our btn width based on that
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((StyledActivity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Usable width minus a horizontal margin on each side, split evenly; e.g. 1080px wide,
        // 32px margin, 3 maps gives (1080 - 64) / 3 = 338px per button. An empty maps array
        // divides by zero here.
        int btnWidth = (displayMetrics.widthPixels - ((int) getResources().getDimension(R.dimen.horz_margin)) * 2) /
                maps.length;

        // loop through the maps and create a btn for each
        for(int a = 0; a < maps.length; a++) {
            BuildingMapModel map = maps[a];

            // create the radio button map menu btn
            AppCompatRadioButton mapMenuBtn = new AppCompatRadioButton(ctx);

            // configure our map menu btn ui style
            mapMenuBtn.setGravity(Gravity.CENTER);
            // Weight 1 lets the buttons share any width left over by the integer division above.
            mapMenuBtn.setLayoutParams(new RadioGroup.LayoutParams(btnWidth, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
            mapMenuBtn.setPadding(8, 16, 8, 16);
            mapMenuBtn.setLineSpacing(6f, 1f);

            // Ids are 0..n-1 and can repeat ids of other views in the layout; click listeners can
            // read the id back as the maps index.
            mapMenuBtn.setId(a);
            mapMenuBtn.setText(map.getShortName());

            // Removes the radio circle so only the styled background shows.
            mapMenuBtn.setButtonDrawable(null);

            // drawable that is checked, and drawable that is not checked
            GradientDrawable checkedDrawable = (maps.length == 1) ?
                    (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_single_btn, null).mutate() :
                    ((a == 0) ? (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_left_btn, null).mutate() :
                            ((a == maps.length - 1) ? (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_right_btn, null).mutate() :
                                    (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_mid_btn, null).mutate()
                            ));

            // A second, separately mutated copy is required: mutate() gives each drawable its own
            // state, so the checked and unchecked colours don't overwrite each other or other
            // buttons sharing the resource.
            GradientDrawable uncheckedDrawable = (maps.length == 1) ?
                    (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_single_btn, null).mutate() :
                    ((a == 0) ? (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_left_btn, null).mutate() :
                            ((a == maps.length - 1) ? (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_right_btn, null).mutate() :
                                    (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_header_menu_mid_btn, null).mutate()
                            ));


            // define the selected and non-selected style for our drawables
            checkedDrawable.setColor(mapMenuStyle.getForegroundColor());
            checkedDrawable.setStroke(2, mapMenuStyle.getForegroundColor());

            uncheckedDrawable.setColor(mapMenuStyle.getBackgroundColor());
            uncheckedDrawable.setStroke(2, mapMenuStyle.getForegroundColor());

            // state list drawable for the selected and unselected state (not hovered, clicked, ect) of our btns
            StateListDrawable stateDrawable = new StateListDrawable();

            // the two states and their corresponding drawables
            stateDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            // Checked buttons are filled with the foreground colour; unchecked ones take the
            // background colour with a foreground outline.
            stateDrawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);

            mapMenuBtn.setBackground(stateDrawable);

            // Text colours are the reverse of the fill, so text stays readable against either
            // state.
            mapMenuBtn.setTextColor(new ColorStateList(
                    new int[][]   {
                            new int[] { android.R.attr.state_checked },
                            new int[] {-android.R.attr.state_checked }
                    },
                    new int[] {
                            mapMenuStyle.getBackgroundColor(),
                            mapMenuStyle.getForegroundColor()
                    }
            ));

            // add our button to our container to display
            this.addView(mapMenuBtn);

            // Set after addView; the button's id (its index) identifies which map was pressed.
            mapMenuBtn.setOnClickListener(onClickListener);
        }
    }

    /** setActiveMenuItem ************************************
     * desc: modifies a button's ui styling to reflect a selected state
     * @param map the map we will navigate to
     */
    public void setActiveMenuItem(BuildingMapModel map) {
        // Relies on child index a being the button built for maps[a], which holds only if no other
        // children were added to this group.
        for(int a = 0; a < maps.length; a++) {
            BuildingMapModel mapOption = maps[a];
            AppCompatRadioButton btn = (AppCompatRadioButton) this.getChildAt(a);

            // Only checks a match; RadioGroup unchecks the previous button itself. If no id
            // matches, the current selection stays as it is.
            if(mapOption.getId().equals(map.getId()) && btn != null) {
                btn.setChecked(true);
            }
        }
    }
}
