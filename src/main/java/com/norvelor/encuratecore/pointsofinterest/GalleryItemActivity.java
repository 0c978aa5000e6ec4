package com.norvelor.encuratecore.pointsofinterest;

import android.content.Intent;
import android.os.Bundle;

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
 * Pages through the image items of one point of interest, starting at a page passed in the Intent.
 */
public class GalleryItemActivity extends NavbarActivity {

    /** Expected Extra data passed into this activity */
    public static final String POINT_OF_INTEREST_ID = "POINT_OF_INTEREST_ID";

    /** Expected Extra data passed into this activity */
    public static final String STARTING_INDEX = "STARTING_INDEX";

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

        setContentView(R.layout.view_pager_act);

        //Style the page according to what's given
        this.pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getDetailStyle(),                   //general detail style
                app.getGalleryStyle()                   //gallery style
        });
        this.footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getFooterStyle(),                    //general footer style
                app.getPointOfInterestFooterStyle()      //point of interest footer style
        });

        //Read the POI id from the Extra data on the Intent
        Intent intent = getIntent();
        String poiId = intent.getStringExtra(POINT_OF_INTEREST_ID);
        // Defaults to the first page; the index counts image items only, matching the fragment
        // indexes.
        int startIndex = intent.getIntExtra(STARTING_INDEX, 0);

        //Get a list of fragments to page through
        List<GalleryItemFragment> fragments = createFrags(poiId);

        //Instantiate a ViewPager and a PagerAdapter
        this.pager = findViewById(R.id.page_slider);
        this.pagerAdapter = new PageSliderAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // An index past the end is handled by ViewPager, which clamps it to the last page.
        pager.setCurrentItem(startIndex);
        pager.addOnPageChangeListener(pageChangeListener);

        applyStyles();
    }

    /**
     * Returns a list of GalleryItemFragments to be paged through
     * @param resourceId - The id of the resource whose gallery items we'll page through
     * @return List of GalleryItemFragments for the given items
     */
    private List<GalleryItemFragment> createFrags(String resourceId) {
        List<GalleryItemFragment> frags = new ArrayList<>();

        //Bail out if there's no matching point of interest
        if (resourceId == null || app.getPointOfInterest(resourceId) == null) {
            return frags;
        }

        PointOfInterestModel poi = app.getPointOfInterest(resourceId);
        if (poi == null) {
            return frags;
        }

        //FILTER: include anything that's an image
        //WRITE: create the proper galleryItemFrag
        for (GalleryItemModel item : poi.getGallery()) {
            // Non-image items are skipped, so fragment indexes count images only and frags.size()
            // gives the next index.
            if (item.getImageAsset() != null && item.getImageAsset().isImage()) {
                frags.add(GalleryItemFragment.newInstance(frags.size(), resourceId));

            }
        }

        return frags;
    }

    /**
     * A simple pager adapter that represents the given fragments, in
     * sequence.
     */
    private static class PageSliderAdapter extends FragmentPagerAdapter {
        /** List of Fragments to be paged through */
        private List<GalleryItemFragment> fragments = new ArrayList<>();

        public PageSliderAdapter(FragmentManager fm, List<GalleryItemFragment> frags) {
            super(fm);
            this.fragments = frags;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment; after a recreation the pager keeps the restored one
            // instead.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /** The adapter associated with the pager */
    public PagerAdapter getPagerAdapter() { return pagerAdapter; }

    ////////////////////////
    ///  EVENT HANDLERS  ///
    ////////////////////////

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Lets the newly selected page refresh itself, since adjacent pages are created before
            // they are shown. instantiateItem gives the fragment the pager shows, also one restored
            // after a recreation.
            GalleryItemFragment frag = (GalleryItemFragment) pagerAdapter.instantiateItem(pager, position);
            frag.onResumeFragment();
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

}
