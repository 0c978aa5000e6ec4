package com.norvelor.thegroveglenview;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host here, from a fresh install
 * (mvn -q test -Dtest=AppStart), and reports the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Launch returns the intent for the first screen, which is then opened. Its class, visible
        // texts and screenshot path are printed to read from the console.
        Intent next = Screens.launch();
        Activity screen = Screens.open(next);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + Screens.texts(screen.getWindow().getDecorView()));
        System.out.println("Screenshot: " + Screens.screenshot(screen, "start").getAbsolutePath());
    }
}
