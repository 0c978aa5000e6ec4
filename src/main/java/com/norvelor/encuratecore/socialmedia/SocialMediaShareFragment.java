/*
 * Fragment hosted by the share screen that shows the captured photo with its hashtags and
 * instructions. It inflates its layout and styles the wrapper first, then reads the decoded bitmap
 * and selected social media back from the host activity to fill the views. That state is set in
 * the host's onCreate, so the fragment relies on the activity creating it only after loading the
 * image.
 */
package com.norvelor.encuratecore.socialmedia;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.StyleModel;

/**
 * Shows the saved image, hashtags and additional instructions before sharing
 */

public class SocialMediaShareFragment extends Fragment {

    //Fields
    private AppModel app = AppManager.getApp();
    /**
     * Set in onCreateView and read by onActivityCreated and applyStyles, so both must run after
     * inflation.
     */
    private ViewGroup rootView;
    private StyledImageView shareImg;
    private StyleModel pageStyle;


    /**************************************************************************************
     * Create new fragment
     */
    public static SocialMediaShareFragment newInstance() {
        return new SocialMediaShareFragment();

    }

    /**************************************************************************************
     * Inflate the fragment layout onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated properly.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.social_media_share_frag, container, false);

        // Built before applyStyles runs, because applyStyles skips styling while pageStyle is
        // null.
        pageStyle = new StyleModel(app.getStyle(),false,new StyleModel[]{app.getDetailStyle()});

        applyStyles();
        return rootView;
    }


    /**************************************************************************************
     * Populate the image and texts from the hosting activity
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Grab all the addressable views
        shareImg = rootView.findViewById(R.id.social_media_share_img);

        //Set the Bitmap if it exists
        Bitmap savedBitmap = ((SocialMediaShareActivity) getActivity()).getSavedBitmap();
        // The bitmap is null when the host got no image path or could not decode it, so the image
        // view keeps its layout default.
        if(savedBitmap != null) {
            shareImg.setImageBitmap(savedBitmap);
        }

        //---------------------------------------------------------------------------------
        //Grab the texts
        BodyTextView hashtagsTV = rootView.findViewById(R.id.social_media_share_hashtags);
        BodyTextView instructionsTV = rootView.findViewById(R.id.social_media_share_instructions);
        // getSelectedSocialMedia returns null when the intent carried no id; the catch logs that
        // and leaves the remaining texts as laid out.
        try {
            hashtagsTV.setText(((SocialMediaShareActivity) getActivity()).getSelectedSocialMedia().getHashTags());
            instructionsTV.setText(((SocialMediaShareActivity) getActivity()).getSelectedSocialMedia().getAdditionalInstructions());
        }catch(NullPointerException e){
            e.printStackTrace();
            ((StyledActivity) getActivity()).getLogger().appRunTimeError(e);
        }



    }


    /**************************************************************************************
     * Apply all the styles
     */
    protected void applyStyles() {
        View fragContainer = rootView.findViewById(R.id.social_media_frag_wrap);
        if(fragContainer != null && pageStyle != null){
            StyledActivity.applyStyleToView(this.getContext(),fragContainer,pageStyle);
        }
    }
}
