/*
 * Robolectric tests of the tour selection screen, all sharing the state held by
 * AppManager.getInstance(). Before each test the app is launched and the active tour set is
 * emptied. The first test toggles tour cells and checks the label and the Ready button, then
 * follows Ready to the map and checks which tours became active. The others check that stopping a
 * started tour is logged once across lifecycle changes, and that a tour whose
 * showOnSelectionScreen flag is false is left out of the list.
 */
package com.norvelor.encuratecore.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.maps.MapActivity;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.thegroveglenview.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToursTest {

    /**
     * Runs before each test, so every test starts from a loaded app with no active tours and the
     * Ready button disabled.
     */
    @Before
    public void launch() throws Exception {
        Screens.launch();
        AppManager.getInstance().startTours(Collections.<TourModel>emptySet());
    }

    /** The intent Home's Tours button sends. */
    private static Intent toursIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourSelectionActivity.class);
        // Class.toString yields the string "class " followed by the full class name, and that
        // string is the extra's value.
        intent.putExtra("new", TourSelectionActivity.class.toString());
        return intent;
    }

    private static String label(TourSelectionActivity screen) {
        return ((TextView) screen.findViewById(R.id.tour_selection_label)).getText().toString();
    }

    @Test
    public void selectedToursStartOnReadyAndOpenTheMap() throws Exception {
        // setup() takes the screen through create, start and resume, and the controller is kept so
        // the test can pause and stop the screen later.
        ActivityController<TourSelectionActivity> controller = Robolectric.buildActivity(TourSelectionActivity.class, toursIntent()).setup();
        TourSelectionActivity screen = controller.get();
        LinearLayout cells = screen.findViewById(R.id.tour_selection_cells_wrap);
        // Two cells, one for each tour in the loaded config, in the order garden then history.
        assertEquals(2, cells.getChildCount());
        assertEquals("No tours selected", label(screen));
        assertFalse(screen.findViewById(R.id.tour_selection_ready_btn).isEnabled());

        TourSelectionCell garden = (TourSelectionCell) cells.getChildAt(0);
        TourSelectionCell history = (TourSelectionCell) cells.getChildAt(1);
        assertEquals("tour-garden", garden.getTour().getId());
        // Each click toggles a cell: garden gives 1, history gives 2, and history again gives 1.
        // That leaves only garden selected, which is what the active tour check below expects.
        garden.performClick();
        assertEquals("1 tour selected", label(screen));
        history.performClick();
        assertEquals("2 tours selected", label(screen));
        history.performClick();
        assertEquals("1 tour selected", label(screen));
        // Picasso loads the tour images on its own threads; let its batches come back
        for (int i = 0; i < 40; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        Screens.screenshot(screen, "tours");

        // The started intent is read before the screen is paused and stopped, and the active tours
        // are checked only after that pause and stop.
        screen.findViewById(R.id.tour_selection_ready_btn).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        controller.pause().stop();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // The map is asked to open with its search set to the active tours.
        assertEquals(MapActivity.SEARCH_ITEM_ACTIVE_TOURS, next.getStringExtra(MapActivity.SEARCH_ITEM));
        assertEquals(Collections.singleton(garden.getTour()), AppManager.getInstance().getActiveTours());
        MapActivity map = Screens.open(next);
        // Opening the map must add its map fragment under the MAP_FRAG tag.
        assertTrue(map.getSupportFragmentManager().findFragmentByTag(MapActivity.MAP_FRAG).isAdded());
    }

    @Test
    public void aStoppedTourIsLoggedAsStoppedOnce() throws Exception {
        // Garden is started and given a start time so it is an active tour before the screen
        // opens.
        TourModel garden = AppManager.getApp().getTour("tour-garden");
        AppManager.getInstance().startTours(Collections.singleton(garden));
        AppManager.getInstance().setTourStartedAt(garden);
        ActivityController<TourSelectionActivity> controller = Robolectric.buildActivity(TourSelectionActivity.class, toursIntent()).setup();
        ((LinearLayout) controller.get().findViewById(R.id.tour_selection_cells_wrap)).getChildAt(0).performClick();
        controller.pause().stop();
        assertFalse(AppManager.getInstance().hasActiveTours());
        // The screen returns and is paused again, and after that second pause the StopTour tag
        // must still hold exactly one log entry.
        controller.restart().resume().pause(); // back to the screen, and away again
        assertEquals(1, ShadowLog.getLogsForTag("app-StopTour").size());
    }

    @Test
    public void aTourHiddenFromSelectionIsNotListed() throws Exception {
        TourModel history = AppManager.getApp().getTour("tour-history");
        // The loader sets only the keys in the JSON on the existing history model. org.json
        // accepts the single-quoted strings used here.
        JSONDataLoader loader = new JSONDataLoader("test", AppManager.getInstance().getLogger());
        loader.loadFromJSON(history, new JSONObject("{'showOnSelectionScreen':false}"));
        try {
            TourSelectionActivity screen = Screens.open(toursIntent());
            LinearLayout cells = screen.findViewById(R.id.tour_selection_cells_wrap);
            assertEquals(1, cells.getChildCount());
            assertEquals("tour-garden", ((TourSelectionCell) cells.getChildAt(0)).getTour().getId());
        } finally {
            // Sets the flag back in finally, so the shared history model is left listed even when
            // an assertion above fails.
            loader.loadFromJSON(history, new JSONObject("{'showOnSelectionScreen':true}"));
        }
    }
}
