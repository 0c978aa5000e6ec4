/*
 * Opens the fountain's gallery in three ways: from the point's thumbnails into the item viewer, in
 * the carousel followed by a thumbnail tap, and in the item viewer after the activity is
 * recreated. Each test then checks the title on the pager's current page. The title helper ties
 * pages to positions through each fragment's index argument, because the fragment manager can hold
 * several pager pages at once. Screens.launch runs before each test.
 */
package com.norvelor.encuratecore.pointsofinterest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.R;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The fountain's gallery (video, image, image, audio): the item viewer and the carousel open at the tapped image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    @Before
    public void setUp() throws Exception {
        Screens.launch();
    }

    @Test
    public void tapOnAnImageAfterTheVideoOpensThatImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointOfInterestActivity.class);
        intent.putExtra(PointOfInterestActivity.POINT_OF_INTEREST_IDS, new String[]{"poi-fountain"});
        intent.putExtra(PointOfInterestActivity.STARTING_ID, "poi-fountain");
        PointOfInterestActivity poi = Screens.open(intent);
        ViewGroup thumbnails = poi.findViewById(R.id.point_of_interest_gallery_wrap);
        // Taps the second thumbnail; with the video ahead of the images, the viewer must still
        // open on the spring picture, so the tapped position has to map to that gallery item.
        thumbnails.getChildAt(1).performClick();

        // getNextStartedActivity hands back the intent the tap started, which is then opened as a
        // real activity to read its pager.
        GalleryItemActivity screen = Screens.open(shadowOf(poi).getNextStartedActivity());
        Screens.screenshot(screen, "gallery-item");
        assertEquals("The fountain in spring", title(screen, R.id.gallery_item_frag_title, GalleryItemFragment.ARG_INDEX));
    }

    @Test
    public void thumbnailTapPagesTheCarouselToItsImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryCarouselActivity.class);
        intent.putExtra("old", PointOfInterestFragment.class.toString());
        intent.putExtra("new", GalleryCarouselActivity.class.toString());
        intent.putExtra(GalleryCarouselActivity.POINT_OF_INTEREST_ID, "poi-fountain");
        GalleryCarouselActivity screen = Screens.open(intent);
        // The carousel starts on the first image, not on the video that comes before it in the
        // gallery.
        assertEquals("The fountain in spring", title(screen, R.id.gallery_carousel_frag_title, GalleryCarouselFragment.ARG_INDEX));

        ViewGroup thumbnails = screen.findViewById(R.id.gallery_carousel_thumbnail_wrap);
        // Two thumbnails show for the four-item gallery.
        assertEquals(2, thumbnails.getChildCount());
        // The click goes to the image inside the second cell rather than to the cell itself.
        thumbnails.getChildAt(1).findViewById(R.id.gallery_carousel_cell_img).performClick();
        // idle lets the pager move to the tapped page and build its fragment before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.screenshot(screen, "gallery-carousel");
        assertEquals("The lion head", title(screen, R.id.gallery_carousel_frag_title, GalleryCarouselFragment.ARG_INDEX));
    }

    @Test
    public void aSwipeAfterARotationShowsTheNextImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryItemActivity.class);
        intent.putExtra(GalleryItemActivity.POINT_OF_INTEREST_ID, "poi-fountain");
        ActivityController<GalleryItemActivity> controller = Robolectric.buildActivity(GalleryItemActivity.class, intent).setup();
        // recreate tears the activity down and builds it again, as a rotation does; setCurrentItem
        // is read from the new instance, so paging must work on the rebuilt pager.
        controller.recreate();
        ((ViewPager) controller.get().findViewById(R.id.page_slider)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The lion head", title(controller.get(), R.id.gallery_item_frag_title, GalleryItemFragment.ARG_INDEX));
    }

    /** The title on the pager's current page. */
    private static String title(FragmentActivity screen, int titleId, String indexArg) {
        // Every fragment in the manager is expected to have arguments, or getArguments().getInt
        // throws; the first one whose index matches the pager's current item supplies the title.
        int current = ((ViewPager) screen.findViewById(R.id.page_slider)).getCurrentItem();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt(indexArg) == current) {
                return ((TextView) page.getView().findViewById(titleId)).getText().toString();
            }
        }
        // With no matching page the helper returns null, which makes the caller's assertEquals
        // fail showing null.
        return null;
    }
}
