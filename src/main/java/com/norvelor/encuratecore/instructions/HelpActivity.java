/*
 * Fills the shared instructions layout with the help page once the app data is loaded, and
 * otherwise hands over to NorvelorMainActivity. onCreate highlights the navbar's help button,
 * merges the page style and passes it with the page to the static showPage, which InfoActivity
 * calls as well. onResume reapplies the styles on every return, and onStop lets go of the
 * background bitmap.
 */
package com.norvelor.encuratecore.instructions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.models.InstructionModel;
import com.norvelor.encuratecore.models.StyleModel;

/**
 * Shows the config's help page: its text above, image and text below. The page may be absent.
 */
public class HelpActivity extends NavbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without loaded app data the models read below are not ready, so the screen restarts the
        // main activity and finishes. The return keeps the rest of onCreate from running.
        if (!AppManager.getInstance().appIsLoaded()) {
            startActivity(new Intent(getApplicationContext(), NorvelorMainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.instructions_act);

        // highlight the help button in the navbar
        StyledButton helpBtn = findViewById(R.id.navbar_help_btn);
        // A null highlight colour leaves the button's own text colour.
        if (headerStyle.getHighlightColor() != null) {
            helpBtn.setTextColor(headerStyle.getHighlightColor());
        }

        InstructionModel page = app.getHelpPage();
        // The page's own style goes last in the array; when there is no page, null takes its
        // place, so the array always has two entries.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getInstructionsStyle(),
                page == null ? null : page.getStyle() });

        showPage(this, page, pageStyle);
    }

    @Override
    public void onResume() {
        super.onResume();
        applyStyles();
    }

    @Override
    public void onStop() {
        // release the background image
        ImageView bg = findViewById(R.id.bg_img);
        // May be null, for example when onCreate returned before setting the layout.
        if (bg != null) {
            bg.setImageBitmap(null);
        }
        super.onStop();
    }

    /**
     * Fills in the page's texts (HTML, links tappable) and its image, clipped to the page style's
     * image shape. A missing page leaves the views empty.
     */
    static void showPage(Activity activity, InstructionModel page, StyleModel pageStyle) {
        if (page == null) return;

        TextView title = activity.findViewById(R.id.instructions_title);
        title.setText(StyledActivity.fromHtml(page.getTextAbove()));
        title.setMovementMethod(LinkMovementMethod.getInstance());

        // The image width is the screen width less the horizontal margin on both sides, e.g. 1080
        // - 2 × 48 = 984 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels
                - 2 * (int) activity.getResources().getDimension(R.dimen.horz_margin);
        StyledImageView img = activity.findViewById(R.id.instructions_img);
        img.setStyle(pageStyle);
        img.setImageBitmap(AppManager.getInstance().getScaledImage(page.getImageAsset(), width));

        TextView body = activity.findViewById(R.id.instructions_body);
        body.setText(StyledActivity.fromHtml(page.getTextBelow()));
        body.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
