package com.norvelor.encuratecore.pointsofinterest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.GalleryItemModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gallery Carousel is a swipe carousel used to view the images
 * of a single point of interest.
 */
public class GalleryCarouselActivity extends NavbarActivity {

    /** Expected Extra data passed into this activity */
    public static final String POINT_OF_INTEREST_ID = "POINT_OF_INTEREST_ID";

    /** The ViewPager allows the user to swipe between fragments. */
    private ViewPager pager;

    /**
     * The PagerAdapter associates the fragments in the ViewPager with the main activity. It is
     * responsible for sliding through the frags, according to user input.
     */
    private PagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //redirect to the main screen if there is no app loaded
        if (!AppManager.getInstance().appIsLoaded()) {
            startActivity(new Intent(getApplicationContext(), NorvelorMainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.gallery_carousel_pager_act);

        //Read the POI id from the Extra data on the Intent
        Intent intent = getIntent();
        // A missing extra gives a null id, which is passed straight to the lookup.
        String poiId = intent.getStringExtra(POINT_OF_INTEREST_ID);
        PointOfInterestModel poi = app.getPointOfInterest(poiId);
        // With no point of interest the layout stays shown but no pager, thumbnails or styles are
        // set up.
        if (poi == null) {
            return;
        }

        //Read styles and apply them
        //Style the page according to what's given
        this.pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getGalleryStyle(),                  //general gallery style
                poi.getGalleryStyle()                   //gallery style for this POI
        });
        this.footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getFooterStyle(),                    //general footer style
                app.getGalleryFooterStyle()             //gallery footer style
        });

        //Get a list of fragments to page through
        GalleryItemModel[] galleryItems = getImageGalleryItems(poi.getGallery());
        // Fragments, thumbnails and pager positions all come from the same filtered array, so
        // index i means the same image in each.
        List<GalleryCarouselFragment> fragments = createFrags(galleryItems, poiId);

        //Instantiate a ViewPager and a PagerAdapter
        this.pager = findViewById(R.id.page_slider);
        this.pagerAdapter = new PageSliderAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // The thumbnail highlight below assumes the pager starts at page 0.
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the thumbnail outline in step when the user swipes rather than taps.
                updateSelectedThumbnail(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //Add thumbnails to the view
        this.setupThumbnails(galleryItems, galleryItems.length > 0 ? galleryItems[0] : null);

        //Outline the current thumbnail
        this.updateSelectedThumbnail(0);

        //One more pass to catch anything that styles didn't get to
        applyStyles();
    }

    /**
     * Gets the image gallery items for a single point of interest
     * @param gallery - List of all gallery items for the POI
     * @return List of GalleryItemModels
     */
    private GalleryItemModel[] getImageGalleryItems(GalleryItemModel[] gallery) {
        if (gallery == null) {
            // An empty array lets the caller build zero fragments and zero thumbnails without a
            // null check.
            return new GalleryItemModel[]{};
        }

        List<GalleryItemModel> tempList = new ArrayList<>();
        for (GalleryItemModel item : gallery) {
            // Only images are kept; videos and audio never appear in the carousel.
            if (item.getImageAsset() != null && item.getImageAsset().isImage()) {
                tempList.add(item);
            }
        }

        //Convert the List to an array
        GalleryItemModel[] finalArr = new GalleryItemModel[tempList.size()];
        tempList.toArray(finalArr);

        return finalArr;
    }

    /**
     * Returns a list of GalleryCarouselFragments to be paged through
     * @param galleryItems - The image gallery items to be shown
     * @param poiId - The ID of the point of interest that the fragment belongs to
     * @return List of GalleryCarouselFragments for the given items
     */
    private List<GalleryCarouselFragment> createFrags(GalleryItemModel[] galleryItems, String poiId) {
        List<GalleryCarouselFragment> frags = new ArrayList<>();

        for (GalleryItemModel item : galleryItems) {
            // Input is already image-only, so frags.size() equals the array index and each
            // fragment's index matches its thumbnail.
            if (item.getImageAsset().isImage()) {
                frags.add(GalleryCarouselFragment.newInstance(frags.size(), poiId));
            }
        }

        return frags;
    }

    /**
     * @param galleryItems - The image GalleryItems to be shown
     * @param startItem - The gallery item we're currently on
     */
    private void setupThumbnails(GalleryItemModel[] galleryItems, GalleryItemModel startItem) {
        if (galleryItems == null) {
            return;
        }

        LinearLayout wrap = findViewById(R.id.gallery_carousel_thumbnail_wrap);

        //Get display dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Each thumbnail is a quarter of the screen width; on a 1080 px display a cell is 270 px.
        int cellWidth = width / 4;

        for (int i=0; i<galleryItems.length; ++i) {
            GalleryItemModel item = galleryItems[i];

            LinearLayout cell = (LinearLayout) getLayoutInflater().inflate(R.layout.gallery_carousel_cell, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (
                    cellWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            cell.setLayoutParams(lp);

            ImageView img = cell.findViewById(R.id.gallery_carousel_cell_img);

            Bitmap imgBmp = AppManager.getInstance().getImage(item.getImageAsset());
            if (imgBmp != null) {
                img.setImageBitmap(imgBmp);
            }

            // Captured so each thumbnail jumps to its own page.
            final int position = i; //must be final for the listener
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps without the smooth scroll animation; the highlight is updated here
                    // because a tap may not be reported like a swipe.
                    pager.setCurrentItem(position, false);
                    updateSelectedThumbnail(position);
                }
            });

            wrap.addView(cell);
        }
    }

    private void updateSelectedThumbnail(int selectedIndex) {
        LinearLayout wrap = findViewById(R.id.gallery_carousel_thumbnail_wrap);

        int childCount = wrap.getChildCount();
        for (int i=0; i<childCount; ++i) {
            LinearLayout cell = (LinearLayout)wrap.getChildAt(i);

            LinearLayout cellWrap = cell.findViewById(R.id.gallery_carousel_cell_wrap);

            // With no page style or highlight color every thumbnail stays transparent, so nothing
            // is outlined.
            if (i == selectedIndex && this.pageStyle != null && this.pageStyle.getHighlightColor() != null) {
                cellWrap.setBackgroundColor(this.pageStyle.getHighlightColor());
            } else {
                // Fully transparent, clearing the outline from the previously selected cell.
                cellWrap.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * A simple pager adapter that represents the given fragments, in
     * sequence.
     */
    private static class PageSliderAdapter extends FragmentPagerAdapter {
        /** List of Fragments to be paged through */
        private List<GalleryCarouselFragment> fragments = new ArrayList<>();

        public PageSliderAdapter(FragmentManager fm, List<GalleryCarouselFragment> frags) {
            super(fm);
            this.fragments = frags;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same fragment instances built up front rather than creating them on
            // demand.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


}
