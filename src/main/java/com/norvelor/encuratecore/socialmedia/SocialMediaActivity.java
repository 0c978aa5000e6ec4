package com.norvelor.encuratecore.socialmedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.SocialMediaModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.io.File;

/**
 * This activity hosts the camera fragment.
 * Sharing transitions to SocialMediaShareActivity.
 */
public class SocialMediaActivity extends StyledActivity {



    //Going into this activity, there may be selected social media ids
    //passed by the launching activity
    public static final String INCOMING_SELECTED_SOCIAL_MEDIA_IDS = "INCOMING_SELECTED_SOCIAL_MEDIA_IDS";
    /**
     * Tag the camera fragment is stored under, so onResume can find and reuse the same instance
     * instead of stacking a new one.
     */
    public static final String CAMERA_FRAGMENT = "CAMERA_FRAGMENT";

    private File savedBitmapFile = null;
    private Bitmap savedBitmap = null;
    private SocialMediaModel selectedSocialMedia = null;
    /**
     * Holds models resolved from the incoming ids, in the order passed; stays null when the
     * launching intent carried no ids.
     */
    private SocialMediaModel[] incomingSocialMedia;
    Uri savedBitmapUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Go back to the main activity if the app is not loaded yet
        if(!AppManager.getInstance().appIsLoaded()){
            Intent launchIntent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(launchIntent);
            finish();

        }
        else{
            setContentView(R.layout.social_media_act);
            pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getDetailStyle()});



            //Grab incoming selected social media ids
            String[] socialMediaIds = getIntent().getStringArrayExtra(INCOMING_SELECTED_SOCIAL_MEDIA_IDS);
            if(socialMediaIds != null ){
                // One slot per incoming id; a slot holds whatever getSocialMedia returns for that
                // id.
                this.incomingSocialMedia = new SocialMediaModel[socialMediaIds.length];
                for(int i =0; i<socialMediaIds.length; i++){
                    this.incomingSocialMedia[i] = app.getSocialMedia(socialMediaIds[i]);
                }
            }


            //Launch with the first option
            if(this.incomingSocialMedia != null && this.incomingSocialMedia.length >0){
                // The first incoming id wins; an empty array falls through to the app default
                // below.
                selectedSocialMedia = this.incomingSocialMedia[0];
            }
            //If there are no incoming social media ids, default to the first social media in app
            else{
                // Assumes the app has at least one social media entry; an empty list throws here.
                selectedSocialMedia = app.getSocialMedia()[0];
            }
        }



    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume because onStop clears pageStyle.
        pageStyle = new StyleModel(app.getStyle(),false,new StyleModel[]{app.getDetailStyle()});

        //Reuse the existing camera fragment if the fragment manager still has one
        CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CAMERA_FRAGMENT);
        // The fragment manager keeps a tagged fragment across recreation, so a new one is made
        // only when none is found.
        if ( cameraFragment == null) {
            cameraFragment = CameraFragment.newInstance();
        }
        // Replacing with the same tag keeps exactly one camera fragment in page_wrap.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.page_wrap, cameraFragment, CAMERA_FRAGMENT)
                .commit();
        applyStyles();
    }


    @Override
    public void onStop() {
        // Cleared so applyStyles does nothing until onResume builds the style again.
        pageStyle = null;
        super.onStop();
    }


    @Override
    public void applyStyles() {
        ConstraintLayout pageWrap = findViewById(R.id.page_wrap);
        // The style only gates the call; whatever color it holds, the background is always set to
        // black.
        if(pageWrap != null && pageStyle != null && pageStyle.getBackgroundColor() != null){
            //Forcing background color to be opaque black
            pageWrap.setBackgroundColor(Color.BLACK);

        }

    }

    /**
     * Called by the camera side after a capture; it also overrides the selection made in onCreate.
     */
    public void setSavedBitmapInfo(File imgFile, Bitmap savedBitmap, SocialMediaModel selectedSocialMedia, Uri savedBitmapUri) {
        this.selectedSocialMedia = selectedSocialMedia;
        this.savedBitmap = savedBitmap;
        savedBitmapFile = imgFile;
        this.savedBitmapUri = savedBitmapUri;
    }
    public Bitmap getSavedBitmap() {
        return savedBitmap;
    }
    public File getSavedBitmapFile() {
        return savedBitmapFile;
    }
    public SocialMediaModel getSelectedSocialMedia(){
        return selectedSocialMedia;
    }





    /**
     * Hands the capture to the share screen and closes this one, so back does not return to the
     * camera.
     */
    public void shareImage() {
        Intent shareIntent = new Intent(getApplicationContext(), SocialMediaShareActivity.class);
        shareIntent.putExtra("old", this.getClass().toString());
        shareIntent.putExtra("new", SocialMediaShareActivity.class.toString());

        try {
            //Prefer the saved content URI, otherwise pass the file path
            if (savedBitmapUri != null) {
                // SocialMediaShareActivity reads this one extra as either a URI string or a plain
                // path.
                shareIntent.putExtra(SocialMediaShareActivity.SAVED_IMG_URI, savedBitmapUri.toString());
            } else {
                shareIntent.putExtra(SocialMediaShareActivity.SAVED_IMG_URI, savedBitmapFile.getAbsolutePath());
            }
            // A null file or selection stops filling extras here, but the share screen still
            // starts with whatever was set.
            shareIntent.putExtra(SocialMediaShareActivity.SELECTED_SOCIAL_MEDIA_ID, selectedSocialMedia.getId());
        }catch(NullPointerException e){
            e.printStackTrace();
            this.getLogger().appRunTimeError(e);
        }

        //Go to share activity!
        startActivity(shareIntent);

        finish();
    }

    public SocialMediaModel[] getIncomingSocialMedia() {
        return this.incomingSocialMedia;
    }
}
