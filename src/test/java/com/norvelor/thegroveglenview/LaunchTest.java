/*
 * Checks the first launch. A second launch screen created while the config loads does not finish,
 * the launch ends by starting setup, and the loaded config has the id grove-app and two tours.
 */
package com.norvelor.thegroveglenview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchLoadsTheConfigAndOpensSetup() throws Exception {
        // A launch screen made again while the config still loads waits for the load to report.
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        // Returns the intent the launch screen starts once loading reports, and the load state is
        // checked after this call.
        Intent next = Screens.launch();

        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppManager.getInstance().appIsLoaded());
        assertEquals("grove-app", AppManager.getApp().getID());
        assertEquals(2, AppManager.getApp().getTours().length);
    }
}
