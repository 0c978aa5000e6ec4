/*
 * Checks the Home screen and the shared navbar against the loaded config. Each Home button starts
 * its own screen, and three config flags remove the events, likes and help buttons. Opening Home
 * shows a setup warning whose button leads to setup, and back must be pressed twice before Home
 * finishes. Started screens are not launched: the tests read the intents recorded on the
 * activity's shadow and compare class names.
 */
package com.norvelor.encuratecore.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.events.EventsActivity;
import com.norvelor.encuratecore.instructions.HelpActivity;
import com.norvelor.encuratecore.instructions.InfoActivity;
import com.norvelor.encuratecore.likes.LikesActivity;
import com.norvelor.encuratecore.maps.MapActivity;
import com.norvelor.encuratecore.setup.SetupActivity;
import com.norvelor.encuratecore.tours.TourSelectionActivity;
import com.norvelor.thegroveglenview.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @Before
    public void launch() throws Exception {
        Screens.launch();
    }

    /**
     * The intent that opens Home, built against the Robolectric application.
     */
    private static Intent home() {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
    }

    /**
     * Returns the class name of the next activity the click started, or null if it started none.
     * getNextStartedActivity removes the intent it returns, so each tap in a row sees only its
     * own.
     */
    private static String tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        HomeActivity home = Screens.open(home());
        Screens.screenshot(home, "home");
        // All taps happen on one Home instance, because started activities are only recorded and
        // Home stays open.
        assertEquals(TourSelectionActivity.class.getName(), tap(home, R.id.home_tours_btn));
        assertEquals(MapActivity.class.getName(), tap(home, R.id.home_map_btn));
        assertEquals(InfoActivity.class.getName(), tap(home, R.id.home_info_btn));
        assertEquals(EventsActivity.class.getName(), tap(home, R.id.home_events_btn));
        assertEquals(LikesActivity.class.getName(), tap(home, R.id.home_likes_btn));
        assertEquals(HelpActivity.class.getName(), tap(home, R.id.home_help_btn));
    }

    @Test
    public void configFlagsHideEventsLikesAndHelp() throws Exception {
        // The flags use single quotes, which org.json's parser accepts.
        String keys = "{'showHomeEventsButton':false,'showHomeLikesButton':false,'showHomeHelpButton':false}";
        // The loader writes onto the shared app model held by AppManager, so the change outlives
        // this test unless it is undone.
        JSONDataLoader loader = new JSONDataLoader("flags", AppManager.getInstance().getLogger());
        loader.loadFromJSON(AppManager.getApp(), new JSONObject(keys));
        try {
            HomeActivity home = Screens.open(home());
            // With the three flags false, only these three button texts remain in the page, in
            // this order.
            assertEquals("[Tours, Map, Info]", Screens.texts(home.findViewById(R.id.page_wrap)).toString());
        } finally {
            // Replacing "false" with "true" turns all three flags back on, which puts back the
            // defaults that the other tests expect.
            loader.loadFromJSON(AppManager.getApp(), new JSONObject(keys.replace("false", "true")));
        }
    }

    @Test
    public void locatorsWithBluetoothOffWarnAndOfferSetup() throws Exception {
        HomeActivity home = Screens.open(home());
        // Opening Home is enough to raise the dialog. The test reads its first text and then uses
        // the negative button.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Setup incomplete", Screens.texts(warning.getWindow().getDecorView()).get(0));
        ((AlertDialog) warning).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The button's result is posted to the main looper, so idling runs it before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        HomeActivity home = Screens.open(home());
        // The first back press leaves Home open, and only the second finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * The navbar is checked from the tours screen. Every other section starts its screen, and the
     * tours button starts nothing because that section is already current.
     */
    @Test
    public void navbarOpensEachSectionAndStaysOnTheCurrentOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourSelectionActivity.class);
        TourSelectionActivity tours = Screens.open(intent);
        Screens.screenshot(tours, "navbar");
        assertEquals(HomeActivity.class.getName(), tap(tours, R.id.navbar_home_btn));
        assertEquals(MapActivity.class.getName(), tap(tours, R.id.navbar_map_btn));
        assertEquals(LikesActivity.class.getName(), tap(tours, R.id.navbar_likes_btn));
        assertEquals(HelpActivity.class.getName(), tap(tours, R.id.navbar_help_btn));
        assertNull(tap(tours, R.id.navbar_tours_btn));
    }
}
