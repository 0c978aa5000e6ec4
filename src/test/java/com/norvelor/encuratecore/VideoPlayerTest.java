/*
 * Checks the gallery player screen under Robolectric, from a gallery tap on the fountain point of
 * interest through to the end of the media. Each test goes through the same steps: play opens the
 * point of interest, taps a gallery cell and builds the activity that the tap started. It then
 * raises the fake surface's callbacks itself and polls until playback begins. The assertions read
 * the log lines written under "ux-" tags, which record each user event, and the activity's playing
 * and finishing state.
 */
package com.norvelor.encuratecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.norvelor.encuratecore.pointsofinterest.PointOfInterestActivity;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The player for a gallery's video and audio items; ShadowMediaPlayer stands in for the device's player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

    /**
     * Runs before every test. It launches the app's screens and answers every media source with
     * the same info: 3000 ms long and 10 ms to prepare.
     */
    @Before
    public void setUp() throws Exception {
        Screens.launch();
        // Because every item lasts 3000 ms, the 4 s of looper time in the video test runs past the
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /** Opens the player from a tap on the fountain's gallery cell and lets the surface come up. */
    private static ActivityController<VideoPlayerActivity> play(int cell) throws Exception {
        // The player is reached through the point of interest screen, so its intent is the one a
        // real gallery tap builds, not one made by hand.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointOfInterestActivity.class);
        intent.putExtra(PointOfInterestActivity.POINT_OF_INTEREST_IDS, new String[]{"poi-fountain"});
        PointOfInterestActivity poi = Screens.open(intent);
        ((ViewGroup) poi.findViewById(R.id.point_of_interest_gallery_wrap)).getChildAt(cell).performClick();
        // setup() takes the activity through create, start and resume, using the intent the tap
        // recorded on the point of interest's shadow.
        ActivityController<VideoPlayerActivity> player =
                Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(poi).getNextStartedActivity()).setup();
        VideoPlayerActivity screen = player.get();
        VideoView view = screen.findViewById(R.id.video_player_view);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks on its own, so the test calls surfaceCreated
        // on each registered callback to stand for the surface appearing.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) { // the surface comes up
            callback.surfaceCreated(holder);
        }
        // The loop runs at most 100 rounds of 25 ms real sleep plus 10 ms of looper time, about
        // 2.5 s of wall time. It stops as soon as isPlaying is true and does not fail by itself if
        // playback never starts.
        for (int i = 0; i < 100 && !screen.isPlaying(); i++) { // the player prepares off the main thread
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return player;
    }

    /** The log lines the app recorded under one event name. */
    private static String logged(String event) {
        // Each message is followed by '|', so two entries give "a|b|". With no entries under "ux-"
        // plus the event, the result is an empty string. The tests pass this string as the
        // assertion message so that a failure shows what was logged.
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ux-" + event)) out.append(item.msg).append('|');
        return out.toString();
    }

    @Test
    public void videoPlaysPausesResumesAndClosesAtTheEnd() throws Exception {
        // Cell 0 is the fountain's video item, and its title appears in the VideoPlay log line.
        VideoPlayerActivity screen = play(0).get();
        Screens.screenshot(screen, "video");
        assertTrue(logged("VideoPlay"), logged("VideoPlay").contains("The fountain running"));

        // The media controller's pause and play buttons call these.
        screen.pause();
        // One pause followed by one start must give exactly one VideoPause and one VideoResume
        // entry.
        assertFalse(screen.isPlaying());
        screen.start();
        assertTrue(screen.isPlaying());
        assertEquals(1, ShadowLog.getLogsForTag("ux-VideoPause").size());
        assertEquals(1, ShadowLog.getLogsForTag("ux-VideoResume").size());

        // Four seconds of looper time passes the 3000 ms duration, so the media completes on its
        // own. The finish entry reports aborted:false and the activity closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(logged("VideoFinish"), logged("VideoFinish").contains("aborted:false"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void audioPlaysUnderItsIconAndLeavingLogsAnInterruptedFinish() throws Exception {
        // Cell 3 is an audio item, shown with the icon wrap over the player.
        ActivityController<VideoPlayerActivity> player = play(3);
        VideoPlayerActivity screen = player.get();
        Screens.screenshot(screen, "audio");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audio_icon_wrap).getVisibility());
        assertTrue(logged("AudioPlay"), logged("AudioPlay").contains("Sound of the water"));

        // Pausing the activity before the 3 s end logs AudioFinish with aborted:true.
        player.pause();
        assertTrue(logged("AudioFinish"), logged("AudioFinish").contains("aborted:true"));
    }

    @Test
    public void withoutAGalleryItemThePlayerCloses() throws Exception {
        // As the point of interest's play button sends it when the gallery has no video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.POINT_OF_INTEREST_ID, "poi-fountain");
        // The intent carries only the point of interest ID, with no gallery item, which is how
        // this screen is reached without a video.
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = screen.findViewById(R.id.video_player_view);
        // The surface has to come up before the player gives up and finishes.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
        }
        assertTrue(screen.isFinishing());
    }
}
