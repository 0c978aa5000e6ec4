/*
 * Replaces the action bar's contents with a navbar of buttons, each opening one of five screens,
 * and colors it from the app's toolbar style. onCreate builds the header style, wires one shared
 * click handling to every direct child of the inflated navbar, styles the bar recursively through
 * applyStyleToNav and then installs it as the custom view. Subclasses can override
 * decorateMapIntent to add to the intent that opens the map before it is started.
 */
package com.norvelor.encuratecore;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.encuratecore.instructions.HelpActivity;
import com.norvelor.encuratecore.likes.LikesActivity;
import com.norvelor.encuratecore.maps.MapActivity;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.tours.TourSelectionActivity;

public class NavbarActivity extends StyledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header style is derived from the app style with the toolbar style passed in;
        // applyStyleToNav reads it below.
        headerStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{ app.getToolbarStyle()});

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Replace all of the buttons on the toolbar.
            LinearLayout navbar = (LinearLayout) getLayoutInflater().inflate(R.layout.navbar, null);

            int children = navbar.getChildCount();

            for (int i = 0; i < children; i++) {
                // Each direct child gets its own listener, which branches on the clicked view's
                // id; a child whose id matches no branch only logs.
                navbar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        Intent intent = null;
                        // The view was inflated through this activity's inflater, so its context
                        // is this activity; tapping the button of the screen already shown starts
                        // nothing.
                        if(id == R.id.navbar_home_btn && view.getContext().getClass() != HomeActivity.class){
                            intent = new Intent(getApplicationContext(), HomeActivity.class);
                            // The extra holds the target class's toString, for example "class
                            // com.norvelor.encuratecore.home.HomeActivity".
                            intent.putExtra("new", HomeActivity.class.toString());
                            // Brings an existing instance of the screen to the front of the task
                            // instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }else if(id == R.id.navbar_map_btn && view.getContext().getClass() != MapActivity.class){
                            intent = new Intent(getApplicationContext(), MapActivity.class);
                            intent.putExtra("new", MapActivity.class.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Runs after the flags are set, so an override can add extras to the
                            // map intent.
                            decorateMapIntent(intent);
                        }else if(id == R.id.navbar_tours_btn && view.getContext().getClass() != TourSelectionActivity.class){
                            intent = new Intent(getApplicationContext(), TourSelectionActivity.class);
                            intent.putExtra("new", TourSelectionActivity.class.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }else if(id == R.id.navbar_likes_btn && view.getContext().getClass() != LikesActivity.class){
                            intent = new Intent(getApplicationContext(), LikesActivity.class);
                            intent.putExtra("new", LikesActivity.class.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }else if(id == R.id.navbar_help_btn && view.getContext().getClass() != HelpActivity.class){
                            intent = new Intent(getApplicationContext(), HelpActivity.class);
                            intent.putExtra("new", HelpActivity.class.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }else{
                            Log.d("ToolbarAct", "You clicked on something that didn't match any id!");
                        }

                        if(intent != null)
                            startActivity(intent);
                    }
                });
            }

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            applyStyleToNav(navbar, headerStyle);

            actionBar.setCustomView(navbar);
            ((Toolbar)(navbar.getParent())).setContentInsetsAbsolute(0,0);
            actionBar.show();
        }else{
            Log.d("ToolbarAct", "Alright so what is even happening here then...?");
        }
    }

    protected void decorateMapIntent(Intent intent) {
    }


    /**
     * LinearLayouts take the background color and pass the style on to their children;
     * StyledButtons take the foreground color as text color; any other view is left as it is.
     */
    private void applyStyleToNav(View view, StyleModel style){
        if(view instanceof LinearLayout){
            if(style.getBackgroundColor() != null)
                view.setBackgroundColor(style.getBackgroundColor());
            for(int i = 0, l = ((LinearLayout) view).getChildCount(); i < l; i++){
                applyStyleToNav(((LinearLayout) view).getChildAt(i), style);
            }
        }else if(view instanceof StyledButton){
            if(style.getForegroundColor() != null)
                ((StyledButton) view).setTextColor(style.getForegroundColor());

            // The button background is cleared even when no color is set, so the bar's background
            // shows through.
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
