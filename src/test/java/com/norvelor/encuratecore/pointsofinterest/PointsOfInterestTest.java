/*
 * Covers the points-of-interest screens for the courtyard location: the list grouped by tour, one
 * point opened in a pager, liking and unliking a point through the likes screen, and the gallery's
 * entry icons when a gallery item has no asset. Before each test the shared liked set is cleared
 * and every tour is started, so likes from one test do not reach the next and grouping has tours
 * to group under. The tap helper also asserts that the tapped icon hides itself, which is how the
 * like and unlike swap is seen. The title helper finds the current pager page by its index
 * argument.
 */
package com.norvelor.encuratecore.pointsofinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.CustomTypefaceSpan;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.likes.LikesActivity;
import com.norvelor.thegroveglenview.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The points of interest of a location: the list, one point, paging, like and unlike, the likes screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsOfInterestTest {

    @Before
    public void setUp() throws Exception {
        Screens.launch();
        // The liked set belongs to the shared AppManager instance; without clearing it, the unlike
        // check expecting an empty set would depend on which tests ran before.
        AppManager.getInstance().getLikedPointsOfInterests().clear();
        // Every tour is started so the grouped list has tours to list its points under.
        AppManager.getInstance().startTours(Arrays.asList(AppManager.getApp().getTours()));
    }

    /** The list as the locator opens it for several stops: the given points, grouped by tour. */
    @Test
    public void listGroupsTheGivenPointsByTour() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointsOfInterestActivity.class);
        intent.putExtra("new", PointsOfInterestActivity.class.toString());
        intent.putExtra(PointsOfInterestActivity.LOCATION_ID, "loc-courtyard");
        intent.putExtra(PointsOfInterestActivity.POINT_OF_INTEREST_IDS, new String[]{"poi-fountain", "poi-sculpture"});
        // With grouping on and two point ids given, the body lists only those points, each under
        // the tours it belongs to.
        intent.putExtra(PointsOfInterestActivity.GROUP_BY_TOUR, true);
        PointsOfInterestActivity screen = Screens.open(intent);
        Screens.screenshot(screen, "poi-list-grouped");

        // The header holds one text, the location's name.
        assertEquals(Arrays.asList("Upper Courtyard"), Screens.texts(screen.findViewById(R.id.points_of_interest_header_wrap)));
        List<String> body = Screens.texts(screen.findViewById(R.id.points_of_interest_body_wrap));
        // Drops texts whose first character is U+F000 or above; every text must be non-empty,
        // since charAt(0) throws on an empty string.
        body.removeIf(text -> text.charAt(0) >= '\uf000'); // the icon glyphs
        // Sorting in natural order makes the check independent of the order the views were laid
        // out in.
        body.sort(null);
        // The fountain is a stop of both tours, so it is listed under each.
        assertEquals(Arrays.asList("Bronze Sculpture", "Garden Walk", "History Trail", "Lion Fountain", "Lion Fountain"), body);
        // Every title, the points' and the tours', is as tall as its fitted text.
        assertTitlesFit(screen.findViewById(R.id.points_of_interest_header_wrap));
        assertTitlesFit(screen.findViewById(R.id.points_of_interest_body_wrap));
    }

    /**
     * Walks the tree depth first and, for each TitleTextView, requires its height to be at least
     * the laid-out text height plus its compound top and bottom padding; a 40 px text layout with
     * 4 px padding on each side needs at least 48 px. The view must already be laid out, or
     * getLayout returns null.
     */
    private static void assertTitlesFit(View view) {
        if (view instanceof TitleTextView) {
            TextView title = (TextView) view;
            int textHeight = title.getLayout().getHeight() + title.getCompoundPaddingTop() + title.getCompoundPaddingBottom();
            assertTrue(title.getText() + ": " + title.getHeight() + " < " + textHeight, title.getHeight() >= textHeight);
        }
        // The instanceof test sits in the loop condition, so a view that is not a group stops the
        // loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertTitlesFit(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A tap on a point in a location's list opens it in the pager, which pages to the next one. */
    @Test
    public void tapOpensThePointAndPagesOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointsOfInterestActivity.class);
        intent.putExtra(PointsOfInterestActivity.LOCATION_ID, "loc-courtyard");
        // Without point ids or grouping, the list shows the location's own points.
        PointsOfInterestActivity list = Screens.open(intent);
        ((ViewGroup) list.findViewById(R.id.points_of_interest_body_wrap)).getChildAt(0).performClick();
        PointOfInterestActivity screen = Screens.open(shadowOf(list).getNextStartedActivity());
        Screens.screenshot(screen, "poi-detail");

        // Pages: the location, then the fountain (a stop of both tours), then the sculpture.
        ViewPager pager = screen.findViewById(R.id.page_slider);
        // The pager opens at position 1, on the point that was tapped, rather than at position 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Lion Fountain", title(screen, pager));
        // idle lets the pager build the new page's fragment so the title helper can find it.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bronze Sculpture", title(screen, pager));
    }

    /** Like a point, see it on the likes screen, open it from there and unlike it: the default text shows. */
    @Test
    public void likeShowsOnTheLikesScreenAndUnlikeLeavesTheDefaultText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointOfInterestActivity.class);
        intent.putExtra(PointOfInterestActivity.POINT_OF_INTEREST_IDS, new String[]{"poi-fountain"});
        PointOfInterestActivity screen = Screens.open(intent);
        // The empty like icon hides once tapped, and the point is then in the liked set.
        tap(screen, R.id.point_of_interest_like_empty_icon);
        assertTrue(AppManager.getInstance().getLikedPointsOfInterests().contains(AppManager.getApp().getPointOfInterest("poi-fountain")));

        screen.findViewById(R.id.navbar_likes_btn).performClick();
        LikesActivity likes = Screens.open(shadowOf(screen).getNextStartedActivity());
        Screens.screenshot(likes, "likes");
        ViewGroup cells = likes.findViewById(R.id.likes_cells_wrap);
        // The likes cell shows the short name "Fountain", not the "Lion Fountain" title used
        // elsewhere.
        assertEquals(Arrays.asList("Fountain"), Screens.texts(cells));

        cells.getChildAt(0).performClick();
        PointOfInterestActivity again = Screens.open(shadowOf(likes).getNextStartedActivity());
        // Tapping the filled icon in the reopened point unlikes it, leaving the liked set empty
        // again.
        tap(again, R.id.point_of_interest_like_icon);
        assertTrue(AppManager.getInstance().getLikedPointsOfInterests().isEmpty());

        again.findViewById(R.id.navbar_likes_btn).performClick();
        LikesActivity none = Screens.open(shadowOf(again).getNextStartedActivity());
        Screens.screenshot(none, "likes-none");
        TextView text = none.findViewById(R.id.likes_default_text);
        Spanned spanned = (Spanned) text.getText();
        // The default text holds exactly one CustomTypefaceSpan, and it must cover exactly the one
        // glyph compared here.
        CustomTypefaceSpan[] spans = spanned.getSpans(0, spanned.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals("\uf004", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
    }

    /** The media icons and the gallery open also when an item without an asset comes first. */
    @Test
    public void aGalleryItemWithoutAnAssetIsSkipped() throws Exception {
        // Replaces the rose garden's gallery on the shared app model: item 1 has only a name and
        // no image, followed by three items that each name an asset.
        new JSONDataLoader("test", AppManager.getInstance().getLogger()).loadFromJSON(AppManager.getApp().getPointOfInterest("poi-rose-garden"),
                new JSONObject("{\"gallery\": [{\"id\": 1, \"fullName\": \"Coming soon\"}, {\"id\": 2, \"image\": \"vid-fountain\"},"
                        + " {\"id\": 3, \"image\": \"aud-fountain\"}, {\"id\": 4, \"image\": \"img-gallery-2\"}]}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointOfInterestActivity.class);
        intent.putExtra(PointOfInterestActivity.POINT_OF_INTEREST_IDS, new String[]{"poi-rose-garden"});
        PointOfInterestActivity screen = Screens.open(intent);

        screen.findViewById(R.id.point_of_interest_video_icon).performClick();
        // The video icon must open index 1, the first item that has an asset, which skips index 0.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("GALLERY_ITEM_INDEX", -1));
        screen.findViewById(R.id.point_of_interest_audio_icon).performClick();
        // The audio icon opens the item at index 2.
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("GALLERY_ITEM_INDEX", -1));
        screen.findViewById(R.id.point_of_interest_gallery_icon).performClick();
        GalleryCarouselActivity carousel = Screens.open(shadowOf(screen).getNextStartedActivity());
        // The carousel shows one thumbnail for this gallery.
        assertEquals(1, ((ViewGroup) carousel.findViewById(R.id.gallery_carousel_thumbnail_wrap)).getChildCount());
        intent = new Intent(RuntimeEnvironment.getApplication(), GalleryItemActivity.class);
        intent.putExtra(GalleryItemActivity.POINT_OF_INTEREST_ID, "poi-rose-garden");
        // The item viewer, opened straight from an intent for the same point, pages through one
        // item.
        assertEquals(1, ((GalleryItemActivity) Screens.open(intent)).getPagerAdapter().getCount());
    }

    /**
     * Requires the icon to be visible before the click and gone 300 ms of fake time after it.
     */
    private static void tap(Activity screen, int id) {
        View icon = screen.findViewById(id);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        // Lets delayed main-thread work up to 300 ms run so the icon's visibility change is in
        // place before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, icon.getVisibility());
    }

    /**
     * Matches the fragment whose ARG_INDEX equals the pager's current item; get() throws
     * NoSuchElementException when no page matches.
     */
    private static String title(PointOfInterestActivity screen, ViewPager pager) {
        View page = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt(PointOfInterestFragment.ARG_INDEX) == pager.getCurrentItem())
                .findFirst().get().getView();
        return ((TextView) page.findViewById(R.id.point_of_interest_title)).getText().toString();
    }
}
