/*
 * Checks that logs are uploaded and deleted when the app goes to the background. Log files are
 * written before the app starts: one with truncated JSON and one whole. The test then runs the
 * launch screen to setup and stops the last screen. It waits until the new log and the whole file
 * are gone, and checks what a local log server received.
 */
package com.norvelor.thegroveglenview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.norvelor.encuratecore.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.MobileLogServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void aBackgroundedAppSendsItsLogFilesAndDeletesThem() throws Exception {
        // Robolectric leaves the manifest's providers to the test; this one feeds ProcessLifecycleOwner
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MobileLogServer server = new MobileLogServer(0);
        // The server's address is passed through the mobileLogServer system property.
        System.setProperty("mobileLogServer", server.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        // Left by an earlier run: one file cut short by the process dying mid-write, one whole
        File cut = new File(context.getFilesDir(), "events-7.json");
        File whole = new File(context.getFilesDir(), "events-8.json");
        // The truncated file breaks off inside a log entry, while the whole one is valid JSON with
        // an empty logs array.
        Files.write(cut.toPath(), "{\"meta\":{},\"logs\":[{\"eventId\":\"1\",".getBytes(StandardCharsets.UTF_8));
        Files.write(whole.toPath(), "{\"meta\":{},\"logs\":[]}\n".getBytes(StandardCharsets.UTF_8));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 200 rounds of 25 ms, about five seconds, for the launch screen to finish.
        for (int i = 0; i < 200 && !main.get().isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop().destroy();
        // This run's log file is events-1.json, beside the events-7 and events-8 files left
        // before.
        File log = new File(context.getFilesDir(), "events-1.json");
        assertTrue(log.isFile());

        setup.pause().stop();   // the app's last screen goes: the app is in the background
        // Waits up to 400 rounds, about ten seconds, until both the new log and the whole file are
        // deleted.
        for (int i = 0; i < 400 && (log.exists() || whole.exists()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        server.stop();

        assertFalse(log.exists());
        assertFalse(whole.exists());
        // Two requests came in, one for each of the two files whose deletion is checked.
        assertEquals(2, server.received().size());
        assertTrue(server.received().toString().contains("\"eventType\":\"BeginLogging\""));
        // Logging goes on after the upload, in the next file, events-2.json.
        assertTrue(new File(context.getFilesDir(), "events-2.json").isFile());
    }
}
