package com.norvelor.encuratecore.socialmedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;

/**
 * Cycle through the camera and social media icons
 */

public class SocialMediaIcons extends LinearLayoutCompat {

    //Variables
    private String[] iconList = new String[4];
    private IconView iconView;
    private final int imageDisplayTime = 2000;

    public SocialMediaIcons (Context context) {
        this (context, null);
    }

    public SocialMediaIcons (Context context, AttributeSet attrs) {
        super(context, attrs);

        //Inflate the xml
        LinearLayout.inflate(context, R.layout.social_media_icons, this);

        //Grab the icon view from the inflated layout
        iconView = findViewById(R.id.social_media_cycling_icons_fa);

        //Set the icons for cycling
        iconList[0] = getResources().getString(R.string.fa_camera_retro);
        iconList[1] = getResources().getString(R.string.fa_twitter);
        iconList[2] = getResources().getString(R.string.fa_instagram);
        iconList[3] = getResources().getString(R.string.fa_facebook);

        //Let's set up the Runnable that switches text and will run ad-infinitum
        startImageRotationCycle();
    }

    /**************************************************************************************
     * CYCLE - Start image rotation
     * Starts immediately upon creation
     */
    private void startImageRotationCycle() {

        Runnable runnable = new Runnable() {
            int i = 0;

            @Override
            public void run() {
                //If you've reached the end, start over, otherwise increment
                i = (i >= iconList.length-1)? 0 : i+1;

                //Set the icon text of the Icon View
                iconView.setText(iconList[i]);

                //Post a delayed function to do this all over again
                iconView.postDelayed(this, imageDisplayTime);
            }
        };
        //Start the delayed rotation
        iconView.postDelayed(runnable, imageDisplayTime);
    }

}
