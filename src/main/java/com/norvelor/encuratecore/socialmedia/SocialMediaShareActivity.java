package com.norvelor.encuratecore.socialmedia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.SocialMediaModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.io.File;
import java.io.IOException;

/**
 * If visitor wants to share their photo with social media, go to this screen
 */

public class SocialMediaShareActivity extends StyledActivity {

    /**
     * Carries either a content URI string or an absolute file path, as set by
     * SocialMediaActivity.shareImage.
     */
    public static final String SAVED_IMG_URI = "SAVED_IMG_URI";
    public static final String SELECTED_SOCIAL_MEDIA_ID = "SELECTED_SOCIAL_MEDIA_ID";

    private File savedBitmapFile = null;
    private Bitmap savedBitmap = null;
    private SocialMediaModel selectedSocialMedia = null;
    private Uri savedBitmapUri = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the app is not loaded, nothing is set up and the activity finishes right away.
        super.onCreate(savedInstanceState);

        /******************************************************************************
         * Go back to the main activity if the app is not loaded yet
         */
        if(!AppManager.getInstance().appIsLoaded()){
            Intent launchIntent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(launchIntent);
            finish();
        }
        else{
            setContentView(R.layout.social_media_share_act);
            pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getDetailStyle()});



            /******************************************************************************
             * Grab the incoming image and populate page
             */
            Intent intent = getIntent();
            String selectedSocialMediaId = intent.getStringExtra(SELECTED_SOCIAL_MEDIA_ID);
            if(selectedSocialMediaId != null){
                // Left null when no id came in; later calls on the selection then hit the
                // NullPointerException handlers.
                selectedSocialMedia = app.getSocialMedia(selectedSocialMediaId);
            }

            String savedBitmapPath = intent.getStringExtra(SAVED_IMG_URI);
            if(savedBitmapPath != null){
                //Set the file
                savedBitmapFile = new File(savedBitmapPath);
                //Works off API versions
                try {
                    //Set the URI and the Bitmap if it's available
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On API 29 and up, a URI is read through the content resolver and a bare
                        // path as a file, which is then shared through the FileProvider.
                        savedBitmapUri = savedBitmapPath.startsWith("/") ? null : Uri.parse(savedBitmapPath);
                        ImageDecoder.Source source = savedBitmapUri == null ? ImageDecoder.createSource(savedBitmapFile) : ImageDecoder.createSource(getContentResolver(), savedBitmapUri);
                        // Mutable is requested so the decoded bitmap can be changed later;
                        // ImageDecoder otherwise may return an immutable one.
                        savedBitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> decoder.setMutableRequired(true));
                    } else {
                        // Returns null if the file cannot be decoded; the fragment then leaves the
                        // image empty.
                        savedBitmap = BitmapFactory.decodeFile(savedBitmapPath);
                    }
                }
                //If the image cannot be loaded, log it and go on without it; the fragment then
                //leaves the image empty
                catch (IOException e){
                        Log.d("SocialMediaShareAct",e.toString());
                }
            }

            /**********************************************************************************
             * Only create a new fragment if the activity is starting from scratch without bundle
             */
            if ( savedInstanceState == null ) {

                SocialMediaShareFragment theFrag = (SocialMediaShareFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (theFrag == null) {
                    getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, SocialMediaShareFragment.newInstance())
                        .commit();
                }

            }

            //Lock orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



            //Apply all styles
            applyStyles();
        }

    }

    public void shareSocialMedia(View view) {
        //Logging
        Log.d("ShareSocialMedia","You clicked on the 'Share' icon!");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        //If we prepared a file, share it
        if(savedBitmapFile != null){
            Uri shareableUri;

            //Prefer the saved content URI
            if (savedBitmapUri != null) {
                // A URI from the saved extra is shared as is; on API 29 and up that is every
                // extra but a bare path.
                shareableUri = savedBitmapUri;
            }
            //Otherwise, expose the file through the FileProvider
            else {
                // The authority must match the provider declared for this package, or
                // getUriForFile throws.
                shareableUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext().getPackageName() + ".fileprovider",
                        savedBitmapFile);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareableUri);
        }

        //Set the share intent to be share file type
        shareIntent.setType("image/jpeg");
        // Lets the target app read the shared content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);




        //Populate body text if available
        try {
            String shareText = selectedSocialMedia.getBodyForPost();
            //If no default text, just fill it in with hashtags
            if (shareText == null) {
                shareText = selectedSocialMedia.getHashTags();
            }
            //If hashtags available, add them below the generic text
            else if (selectedSocialMedia.getHashTags() != null) {
                // Body and hashtags are split by a blank line, e.g. "Visit us" and "#art" give
                // "Visit us\n\n#art".
                shareText = shareText + "\n\n" + selectedSocialMedia.getHashTags();
            }

            //If we ended up with some shareText, populate the share field
            if (shareText != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
        }catch(NullPointerException e){
            e.printStackTrace();
            this.getLogger().appRunTimeError(e);
        }

        //Log this social media
        getLogger().uxSocialMedia(selectedSocialMedia);

        //Launch intent sender
        startActivity(Intent.createChooser(shareIntent,"send"));
    }


    public Bitmap getSavedBitmap() {
        return savedBitmap;
    }
    public SocialMediaModel getSelectedSocialMedia() {
        return selectedSocialMedia;
    }

}
