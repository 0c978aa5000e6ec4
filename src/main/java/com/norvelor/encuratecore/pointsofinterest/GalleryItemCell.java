package com.norvelor.encuratecore.pointsofinterest;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.io.IOException;

/**
 * Represents an item within a point of interest's gallery.
 */
public class GalleryItemCell extends ConstraintLayout {

    /** The point of interest being shown */
    private PointOfInterestModel pointOfInterest;
    /** The index of the gallery item associated with this cell */
    private int galleryItemIndex;
    /** The width of a single cell */
    private int width = -1;

    public GalleryItemCell(Context context) {
        this(context, null);
    }

    public GalleryItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.gallery_item_cell, this);
    }

    public void setDimensions(int displayWidth) {
        //Get cell width
        this.width = displayWidth / 2;

        //resize image wrap
        int height = (this.width * 3/4);    //standard 4x3 ratio
        // Layout params with a 4:3 height; for a 1080 px display the wrap is 540 by 405 px.
        FrameLayout imgWrap = this.findViewById(R.id.gallery_item_cell_img_wrap);
        imgWrap.setLayoutParams(new LayoutParams(
                this.width,
                height
        ));

        //Manually set title width to make it wrap text right
        TitleTextView title = this.findViewById(R.id.gallery_item_cell_title);
        // A fixed width makes long titles wrap inside the cell instead of widening it.
        title.setWidth(this.width);
    }

    /**
     * Sets the proper image as bg and sets the text. Videos and audio
     * get a play icon overlay.
     * @param item - The gallery item to be represented by this cell
     * @param style - The style used to render the cell
     */
    public void init(GalleryItemModel item, StyleModel style) {
        //IMAGE
        final StyledImageView img = findViewById(R.id.gallery_item_cell_img);
        final IconView audioIcon = findViewById(R.id.gallery_item_cell_audio_icon);

        if (item.getImageAsset().isImage()) {
            // Width stays -1 until setDimensions runs, so this branch needs setDimensions called
            // before init.
            if (this.width > 0) {
                int height = (this.width * 3/4);

                Bitmap imgBmp = AppManager.getInstance().getScaledImage(item.getImageAsset(), this.width, height);

                img.setImageBitmap(imgBmp);

            } else {
                //FALLBACK: full-size image
                Bitmap imgBmp = AppManager.getInstance().getImage(item.getImageAsset());
                img.setImageBitmap(imgBmp);
            }
        } else if (item.getImageAsset().isVideo()) {
            //Use the first video frame as the thumbnail
            AssetManager am = this.getContext().getAssets();
            AssetFileDescriptor afd = null;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // Video paths are relative to the content folder of the app assets.
                afd = am.openFd("content/" + item.getImageAsset().getPath());
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // The frame at time 0 serves as the thumbnail.
                img.setImageBitmap(mmr.getFrameAtTime(0));
            } catch(IOException e) {
                Log.d("AppManager#getThumbnail", "Error while reading video!");
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                Log.d("AppManager#getThumbnail", "Out of memory while reading video!");
                e.printStackTrace();
            } finally {
                //Release the descriptor and the retriever
                try {
                    if (afd != null) {
                        afd.close();
                    }
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //set overlay to show play icon
            showPlayIcon();
        } else if (item.getImageAsset().isAudio()) {
            // Audio has no picture, so the image is removed from layout and the audio icon shown
            // in its place.
            img.setVisibility(GONE);
            audioIcon.setVisibility(VISIBLE);

            showPlayIcon();
        }

        //Set the title text
        TitleTextView title = findViewById(R.id.gallery_item_cell_title);
        title.setText(item.getShortName());
    }

    public void showPlayIcon() {
        //set overlay to show play icon
        RelativeLayout iconWrap = findViewById(R.id.gallery_item_play_icon_wrap);
        IconView playIcon = findViewById(R.id.gallery_item_play_icon);

        // Reveals the overlay and starts a blinking animation on the play icon.
        iconWrap.setVisibility(VISIBLE);
        Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        playIcon.startAnimation(blink);
    }

    ///////////////////////
    //////  HELPERS  //////
    ///////////////////////

    /**
     * Stores the point of interest and gallery item index
     * @param pointOfInterest - The point of interest being shown
     * @param galleryItemIndex - The index of the gallery item associated with this cell
     */
    public void storeValues(PointOfInterestModel pointOfInterest, int galleryItemIndex) {
        // Kept on the cell so a click handler can find which gallery item was tapped.
        setPointOfInterest(pointOfInterest);
        setGalleryItemIndex(galleryItemIndex);
    }

    ///////////////////////
    ////  ACCESSORS  /////
    ///////////////////////

    public void setPointOfInterest(PointOfInterestModel pointOfInterest) { this.pointOfInterest = pointOfInterest; }
    public PointOfInterestModel getPointOfInterest() { return this.pointOfInterest; }

    public void setGalleryItemIndex(int galleryItemIndex) { this.galleryItemIndex = galleryItemIndex; }
    public int getGalleryItemIndex () { return this.galleryItemIndex; }
}
