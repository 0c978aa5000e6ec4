/*
 * Drives the first-run setup pager under Robolectric. One test pages from the intro through the
 * Bluetooth and location pages and checks the Home and Next buttons, the location permission
 * request and the intent sent to the home screen. The other checks that the pager holds fewer
 * pages when Bluetooth is on and location is granted before setup opens.
 */
package com.norvelor.encuratecore.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {

    /**
     * Asks the adapter for the item at the pager's current position and returns its fragment's
     * view, so each call reflects the page shown after the last click rather than an earlier page.
     */
    private static View page(SetupActivity setup) {
        ViewPager pager = setup.findViewById(R.id.page_slider);
        return ((Fragment) setup.getPagerAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void firstLaunchPagesThroughSetupToHome() throws Exception {
        // Bluetooth is off and location is not permitted: intro, locators intro, Bluetooth, location
        SetupActivity setup = Screens.open(Screens.launch());
        assertEquals(4, setup.getPagerAdapter().getCount());
        Screens.screenshot(setup, "setup-intro");
        // Three Next clicks take the pager from page 0 to page 3, the location page, and the Home
        // button must stay hidden on pages 0 to 2.
        for (int i = 1; i < 4; i++) {
            assertEquals(View.GONE, page(setup).findViewById(R.id.setup_home_btn).getVisibility());
            page(setup).findViewById(R.id.setup_next_btn).performClick();
            // The page change and any work it posts run on the main looper, so it is drained
            // before the next lookup reads the current page.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The texts come back as a list in layout order, so the whole list is compared through its
        // toString form.
        assertEquals("[Allow access to location, Turn on location services, Done]", Screens.texts(page(setup)).toString());
        assertEquals(View.GONE, page(setup).findViewById(R.id.setup_next_btn).getVisibility());
        Screens.screenshot(setup, "setup-location");
        // Denied once before: a tap on the permission box asks again
        shadowOf(setup.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Only an ACTION_DOWN event at (0,0) is sent, not a click, and the assertion below shows
        // that alone is enough to request the permission.
        page(setup).findViewById(R.id.setup_location_permission_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);

        page(setup).findViewById(R.id.setup_home_btn).performClick();
        // The shadow records the intent without starting the home activity, so only its target
        // class is checked.
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withBluetoothAndLocationOnOnlyTheIntroPagesShow() throws Exception {
        // The launch runs first so the app is loaded, and Bluetooth and the permission are set
        // before SetupActivity is opened because it counts its pages when it opens.
        Screens.launch();
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetupActivity setup = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class));
        // Two pages are the intro and locators intro, the first two of the four the first test
        // counts.
        assertEquals(2, setup.getPagerAdapter().getCount());
    }
}
