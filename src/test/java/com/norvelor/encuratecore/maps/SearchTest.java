/*
 * Drives the map screen's search page under Robolectric with native graphics. It checks that the
 * page's grids are filled from the app data, that typing a query narrows a result list, and that
 * picking a result closes the search and brings back the map. Tests call Screens.launch first,
 * open MapActivity, call onSearch(null) to show the search fragment, and run settle before reading
 * any view. The names helper turns one grid's SearchItem children into a list whose toString form
 * the assertions compare. The last test fills one SearchItemCell three times to check which of its
 * picture views shows.
 */
package com.norvelor.encuratecore.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /**
     * Reads each child of the view with this id in child order and takes its item's full name.
     * Every child must be a SearchItem or the cast throws, and an id that is absent from root
     * gives a NullPointerException on getChildCount.
     */
    private static List<String> names(View root, int gridId) {
        List<String> out = new ArrayList<>();
        ViewGroup grid = root.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((SearchItem) grid.getChildAt(i)).getMapSearchItem().getFullName());
        }
        return out;
    }

    /**
     * Runs main-looper work that falls due within the next 300 ms of fake time, including delayed
     * posts, so fragment changes and filtering finish before the views are read.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void searchGridsFilterAndPickAResult() throws Exception {
        Screens.launch();
        AppModel app = AppManager.getApp();
        // Starting the garden and history tours and liking the rose garden before the map opens
        // gives the selected-tours and liked-points grids entries to show.
        AppManager.getInstance().startTours(Arrays.<TourModel>asList(app.getTour("tour-garden"), app.getTour("tour-history")));
        AppManager.getInstance().likeAPointOfInterest(app.getPointOfInterest("poi-rose-garden"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        intent.putExtra("new", MapActivity.class.toString());
        MapActivity map = Screens.open(intent);
        // Opens search by calling the handler directly; the fragment is found afterwards by the
        // SEARCH_FRAG tag, once settle has let the transaction run.
        map.onSearch(null);
        settle();
        View search = map.getSupportFragmentManager().findFragmentByTag(MapActivity.SEARCH_FRAG).getView();
        assertEquals("[Exhibit Space, Lion Fountain, Garden Walk]", names(search, R.id.highlights_wrap).toString());
        assertEquals("[Lion Fountain, Formal Garden]", names(search, R.id.social_media_wrap).toString());
        assertEquals("[Restrooms, Elevator]", names(search, R.id.amenities_wrap).toString());
        assertEquals("All Active Tours", names(search, R.id.selected_tours_wrap).get(0));
        // The selected-tours grid holds three entries with the two tours started above, the first
        // being the all-tours entry checked on the line before.
        assertEquals(3, names(search, R.id.selected_tours_wrap).size());
        assertEquals("[Rose Garden]", names(search, R.id.liked_pois_wrap).toString());
        Screens.screenshot(map, "search");

        ((EditText) search.findViewById(R.id.search_query)).setText("Foun");
        // Settling after setText lets the query filter the results before the list is read.
        settle();
        ListView results = search.findViewById(R.id.search_results_wrap);
        // getChildCount counts the rows the ListView has laid out; with "Foun" only the fountain
        // matches, so there is one row.
        assertEquals(1, results.getChildCount());
        Screens.screenshot(map, "search-typed");
        SearchItem fountain = (SearchItem) results.getChildAt(0);
        assertEquals("poi-fountain", fountain.getMapSearchItem().getId());
        // The result carries the locations of its point; here only the courtyard, compared element
        // by element with equals.
        assertArrayEquals(new Object[]{app.getLocation("loc-courtyard")}, fountain.getSelectedLocations());
        ((View) fountain).performClick();
        settle();
        // After the click and settle the search fragment is removed, and the map fragment is the
        // one added.
        assertNull(map.getSupportFragmentManager().findFragmentByTag(MapActivity.SEARCH_FRAG));
        assertTrue(map.getSupportFragmentManager().findFragmentByTag(MapActivity.MAP_FRAG).isAdded());
    }

    @Test
    public void searchStaysOpenAndFiltersAfterAPauseAndARestart() throws Exception {
        Screens.launch();
        // A controller instead of Screens.open lets the test drive pause, stop and restart by
        // hand; setup runs create, start and resume.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
        MapActivity map = controller.get();
        map.onSearch(null);
        settle();

        // A prompt over the screen pauses it: the search stays on the page.
        controller.pause().resume();
        settle();
        // The container's fragment is still the search page, so the pause did not swap it for the
        // map.
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.page_wrap) instanceof SearchFragment);

        // Screen off and on keeps the view: its grids stay filled and typing still filters.
        controller.pause().stop().restart().start().resume();
        settle();
        // The fragment is looked up again by container id after the restart instead of reusing a
        // view from before it.
        View search = map.getSupportFragmentManager().findFragmentById(R.id.page_wrap).getView();
        assertEquals("[Restrooms, Elevator]", names(search, R.id.amenities_wrap).toString());
        ((EditText) search.findViewById(R.id.search_query)).setText("Foun");
        settle();
        assertEquals(1, ((ListView) search.findViewById(R.id.search_results_wrap)).getChildCount());
    }

    @Test
    public void aCellFilledAgainShowsTheNewItemsPicture() throws Exception {
        Screens.launch();
        AppModel app = AppManager.getApp();
        StyleModel style = new StyleModel(app.getStyle(), false, app.getListItemStyle());
        SearchItemCell cell = new SearchItemCell(RuntimeEnvironment.getApplication());
        // The cell is filled with the exhibit type, then the restroom type, then the exhibit type
        // again; each fill must set the icon or image view from the new item, not leave the
        // previous item's state.
        cell.init(app.getLocationType("lt-exhibit"), style);
        cell.init(app.getLocationType("lt-restroom"), style);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.search_item_cell_icon).getVisibility());
        cell.init(app.getLocationType("lt-exhibit"), style);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.search_item_cell_img).getVisibility());
    }
}
