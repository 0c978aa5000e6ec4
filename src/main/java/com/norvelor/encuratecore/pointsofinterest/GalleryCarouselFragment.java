package com.norvelor.encuratecore.pointsofinterest;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for the GalleryCarouselActivity. Shows a single gallery image.
 */
public class GalleryCarouselFragment extends Fragment {

    /** Key for the fragment's index within the gallery */
    public static final String ARG_INDEX = "FRAGMENT_INDEX";
    /** Key to pull gallery item from AppModel */
    public static final String ARG_ID = "RESOURCE_ID";

    /** Reference to the current AppModel */
    private final AppModel app = AppManager.getApp();

    /** Root View to draw everything in */
    private ViewGroup rootView;

    /** Current point of interest that we're viewing */
    private PointOfInterestModel poi;
    /** The fragment's index within the GalleryCarouselActivity */
    private int currentIndex;
    /** The resource ID used to pull the data */
    private String resourceId;
    /** The maximum amount of space for the main image */
    private int width;

    /** Displays the main image */
    private ImageView mainImg;
    /** Displays the item title */
    private TitleTextView mainTitle;

    /** The style of the detail page */
    private StyleModel pageStyle = null;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static GalleryCarouselFragment newInstance(int index, String resourceId) {
        GalleryCarouselFragment frag = new GalleryCarouselFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putString(ARG_ID, resourceId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        rootView = (ViewGroup) inflater.inflate(R.layout.gallery_carousel_frag, container, false);

        //Peel out the passed info
        if (getArguments() != null) {
            // The index is a position in the point of interest's image-only gallery, not in its
            // full gallery.
            this.currentIndex = getArguments().getInt(ARG_INDEX);
            this.resourceId = getArguments().getString(ARG_ID);
        }

        //Style the page according to the current style
        this.pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getDetailStyle(),     //general detail style
                app.getGalleryStyle()           //gallery style
        });

        //Reference views to be setup
        this.mainImg = rootView.findViewById(R.id.gallery_carousel_frag_img);
        this.mainTitle = rootView.findViewById(R.id.gallery_carousel_frag_title);

        //Set image dimensions
        setImageDimensions();

        // Without a resource id the fragment shows only the styled empty layout.
        if (this.resourceId != null) {
            this.poi = app.getPointOfInterest(this.resourceId);

            //Cull down the gallery item list to what's really shown
            List<GalleryItemModel> items = new ArrayList<>();
            // This repeats the activity's image filter, so currentIndex lines up with the page; a
            // null gallery or unknown id would fail here.
            for (GalleryItemModel model : this.poi.getGallery()) {
                if (model.getImageAsset() != null && model.getImageAsset().isImage()) {
                    items.add(model);
                }
            }

            //Convert list to an array
            GalleryItemModel[] galleryItems = new GalleryItemModel[items.size()];
            items.toArray(galleryItems);

            // Indexing assumes the gallery still has at least currentIndex + 1 images.
            this.setupContent(galleryItems[this.currentIndex]);
        }

        //One more styling pass to catch the box, etc.
        applyStyles();

        return rootView;
    }

    /**
     * Apply all styles changes to the associated views.
     */
    protected void applyStyles() {
        View wrap = rootView.findViewById(R.id.gallery_carousel_frag_wrap);
        if (wrap != null && this.pageStyle != null) {
            StyledActivity.applyStyleToView(getContext(), wrap, this.pageStyle);
        }
    }

    /**
     * Sets all the info for the main image viewer
     * @param item - The item to be viewed
     */
    private void setupContent(GalleryItemModel item) {
        if (item == null) {
            return;
        }

        this.mainTitle.setText(item.getShortName());

        //grab image and put it in the main viewer
        Bitmap img = AppManager.getInstance().getScaledImage(item.getImageAsset(), this.width);
        if (img != null) {
            this.mainImg.setImageBitmap(img);

            // Square images count as vertical and are centered; wider images are pinned to the
            // top.
            if (img.getHeight() >= img.getWidth()) {
                //vertical images fill the main wrap, width fits
                this.mainImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (img.getHeight() < img.getWidth()) {
                //horizontal images fill the main wrap left to right, then scroll down
                this.mainImg.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    /**
     * Resize the main image on this page
     */
    private void setImageDimensions() {

        LinearLayout mainImgWrap = rootView.findViewById(R.id.gallery_carousel_frag_img_wrap);

        //Get display dimensions
        DisplayMetrics metrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The main image wrap takes the full display width, which also sets the scaling width.
        this.width = metrics.widthPixels;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        mainImgWrap.setLayoutParams(new LinearLayout.LayoutParams(this.width, height));
    }
}
