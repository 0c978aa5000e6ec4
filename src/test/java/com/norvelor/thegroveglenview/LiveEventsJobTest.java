package com.norvelor.thegroveglenview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.LiveEventsJobService;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.events.EventsActivity;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.LiveEventsServer;

/**
 * Name order runs theJobF… before theJobW….
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test starts the job before the app has loaded
public class LiveEventsJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theJobFetchesANewEventAndTheOpenEventsScreenShowsIt() throws Exception {
        // Robolectric doesn't start the manifest's providers; Picasso needs this one before it
        // loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        // Before the app has loaded, the job has nothing to do and ends at once.
        assertFalse(Robolectric.buildService(LiveEventsJobService.class).create().get().onStartJob(null));
        // The false from onStartJob above means no work is pending. Only after this launch does
        // the job have a config to refresh.
        Screens.launch();

        // The published config: the bundled one with an event added, and that event's image, and a
        // new video, which the job does not download.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/content/norvelor.json").toPath()), StandardCharsets.UTF_8));
        // The event runs from yesterday to tomorrow, so it is current at any hour the test runs.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        config.getJSONArray("events").put(new JSONObject().put("id", "ev-honey").put("fullName", "Honey Tasting")
                .put("image", "img-honey").put("displayStartDate", now - day).put("displayEndDate", now + day));
        config.getJSONArray("assets").put(new JSONObject().put("id", "img-honey").put("path", "images/honey.png").put("fileType", "image/png"));
        config.getJSONArray("assets").put(new JSONObject().put("id", "vid-bees").put("path", "videos/bees.mp4").put("fileType", "video/mp4"));
        File published = tmp.newFolder("published");
        File images = tmp.newFolder("published", "images");
        Files.write(new File(published, "norvelor.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("src/main/assets/content/images/event.png").toPath(), new File(images, "honey.png").toPath());
        // One byte is enough, since the job leaves videos alone.
        Files.write(new File(images, "bees.mp4").toPath(), new byte[] {0});
        // Port 0 takes any free port, and the property points the job at it.
        LiveEventsServer server = new LiveEventsServer(0, new File(published, "norvelor.json"), images);
        System.setProperty("liveEventsServer", server.baseUrl());

        EventsActivity events = Screens.open(new Intent(context, EventsActivity.class).putExtra("new", EventsActivity.class.toString()));
        // The open screen lacks the event until the job has run.
        assertFalse(Screens.texts(events.findViewById(R.id.events_wrap)).contains("Honey Tasting"));

        LiveEventsJobService job = runJob();
        server.stop();

        // Finished without a reschedule request means the refresh fully succeeded.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(new File(context.getCacheDir(), "norvelor.json").isFile());
        assertTrue(new File(context.getCacheDir(), "images/honey.png").length() > 0);
        // The already open screen shows the new event without being reopened.
        assertTrue(Screens.texts(events.findViewById(R.id.events_wrap)).contains("Honey Tasting"));
        Screens.screenshot(events, "events-live");

        // The next publish adds an event whose image path has no folder, so its image can't be
        // saved: the job still ends, asks to run again, and leaves the image to fetch then.
        config.getJSONArray("events").put(new JSONObject().put("id", "ev-flat").put("fullName", "Flat Tasting")
                .put("image", "img-flat").put("displayStartDate", now - day).put("displayEndDate", now + day));
        // The path "flat.png" has no folder.
        config.getJSONArray("assets").put(new JSONObject().put("id", "img-flat").put("path", "flat.png").put("fileType", "image/png"));
        Files.write(new File(published, "norvelor.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("src/main/assets/content/images/event.png").toPath(), new File(images, "flat.png").toPath());
        // A new server is needed after stop, and it may get another port, so the property is set
        // again.
        server = new LiveEventsServer(0, new File(published, "norvelor.json"), images);
        System.setProperty("liveEventsServer", server.baseUrl());
        job = runJob();
        server.stop();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        // The unsaved image isn't registered, and the earlier one is kept.
        assertNull(AppManager.getApp().getAsset("img-flat"));
        assertNotNull(AppManager.getApp().getAsset("img-honey"));
    }

    @Test
    public void theJobWithoutAConfigForTheAppsLocaleEndsToRunAgain() throws Exception {
        Screens.launch();
        // A publish for the "fr" locale alone: the job caches norvelor-fr.json, and the
        // norvelor.json the app loads is not there.
        File published = tmp.newFolder("published");
        // The bundled config, published only under the fr name.
        Files.copy(new File("src/main/assets/content/norvelor.json").toPath(), new File(published, "norvelor-fr.json").toPath());
        LiveEventsServer server = new LiveEventsServer(0, new File(published, "norvelor-fr.json"), tmp.newFolder("images"));
        System.setProperty("liveEventsServer", server.baseUrl());
        LiveEventsJobService job = runJob();
        server.stop();
        assertTrue(shadowOf(job).getIsJobFinished());
        // With no norvelor.json to load, the job ends and asks to run again.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    /** Starts the job as the scheduler would and waits for its end, which the shadow's jobFinished records. */
    private static LiveEventsJobService runJob() throws InterruptedException {
        LiveEventsJobService job = Robolectric.buildService(LiveEventsJobService.class).create().get();
        job.onStartJob(null);
        // At most 400 rounds: about 10 s of real time and 20 s of looper clock.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
            // Volley and Picasso deliver on the main looper; Picasso batches on a delay of the looper clock
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs whatever was posted after jobFinished was recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return job;
    }
}
