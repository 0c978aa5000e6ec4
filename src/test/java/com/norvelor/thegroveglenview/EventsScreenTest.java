/*
 * Robolectric tests of the events screen and of event display dates. One checks which of three
 * known events are listed for today and in what order. Another checks that a pause and resume
 * without a stop does not repeat cells. The last builds events from JSON through the loader to
 * test the first and last day of an event's display window.
 */
package com.norvelor.thegroveglenview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.events.EventsActivity;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.EventModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsScreenTest {

    @Test
    public void listsTodaysEventsByEndDateWithoutTheEndedOne() throws Exception {
        Screens.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)
                .putExtra("new", EventsActivity.class.toString());
        EventsActivity events = Screens.open(intent);

        // The filter keeps only the three known titles, in view order. The expected list has no
        // Spring Plant Sale, and Nature Workshop comes before Summer Concert Series.
        List<String> titles = Screens.texts(events.findViewById(R.id.events_wrap)).stream()
                .filter(t -> t.equals("Nature Workshop") || t.equals("Summer Concert Series") || t.equals("Spring Plant Sale"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("Nature Workshop", "Summer Concert Series"), titles);
        // Twenty rounds give 500 ms of real time and one second of looper clock for images to load
        // before the screenshot.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Screens.screenshot(events, "events");
    }

    @Test
    public void aPauseWithoutAStopKeepsEachEventOnce() throws Exception {
        Screens.launch();
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)).setup();
        // The activity is paused and resumed without being stopped, and each event must still
        // appear only once.
        events.pause().resume(); // e.g. a dialog covered it
        assertEquals(1, Collections.frequency(Screens.texts(events.get().findViewById(R.id.events_wrap)), "Nature Workshop"));
    }

    @Test
    public void anEventShowsFromItsFirstDayToTheEndOfItsLastDay() throws Exception {
        Screens.launch();
        Calendar now = Calendar.getInstance();
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // the config gives dates as midnight UTC of the day; the loader reads them as local days
        long today = midnight.getTimeInMillis() + TimeZone.getDefault().getOffset(now.getTimeInMillis());
        // 86,400,000 ms, written with a long so the product cannot overflow int.
        long day = 24 * 3600 * 1000L;

        // An event that starts tomorrow is hidden today. One that ends today is still shown now,
        // whatever the hour, because today is its last day.
        assertFalse(event(today + day, today + 2 * day).shouldBeShownOn(now));
        assertTrue(event(today - day, today).shouldBeShownOn(now));
    }

    /**
     * Builds a minimal event with only an id and display dates, on a new EventModel under a fresh
     * AppModel that is not part of the loaded app.
     */
    private static EventModel event(long start, long end) throws Exception {
        JSONObject json = new JSONObject().put("id", "ev").put("displayStartDate", start).put("displayEndDate", end);
        return new JSONDataLoader("test", AppManager.getInstance().getLogger()).loadFromJSON(new EventModel(new AppModel()), json);
    }
}
