/*
 * Shows the events that apply to today as a vertical list of cells, and rebuilds that list on
 * every resume and on every local broadcast saying live events were updated. onCreate sends the
 * user to the main activity if the app is not loaded; otherwise it builds the page and item styles
 * and the receiver. onResume registers the receiver and rebuilds the list; onStop clears the cells
 * and background and unregisters. Each rebuild runs the same order: filter and sort, clear
 * eventsWrap, add one cell per event, then apply styles.
 */
package com.norvelor.encuratecore.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.EventModel;
import com.norvelor.encuratecore.models.StyleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// This Activity manages the List of Events from the "Events" Button

public class EventsActivity extends NavbarActivity {

    LinearLayout eventsWrap;
    /**
     * Starts empty so the list can be built before any sort has run; sortEvents replaces the whole
     * array rather than editing it.
     */
    EventModel[] sortedEvents = new EventModel[] {};

    /**
     * Style for each event cell: the global style merged with the list-item and events-item
     * styles. It is passed to every cell and also applied to eventsWrap.
     */
    private StyleModel eventItemsStyle;

    private BroadcastReceiver receiver;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without loaded app data there are no styles or events to read, so the return stops the
        // rest of onCreate from running.
        if(!AppManager.getInstance().appIsLoaded()) {
            startActivity(new Intent(getApplicationContext(), NorvelorMainActivity.class));
            finish();
            return;
        }

        this.setContentView(R.layout.events_act);

        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getListStyle(),
                app.getEventsPageStyle()
        });

        eventItemsStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{
                app.getListItemStyle(),
                app.getEventsItemStyle()
        });

        eventsWrap = findViewById(R.id.events_wrap);

        // Only built here; it is registered in onResume and unregistered in onStop, so updates
        // rebuild the list only between those two calls.
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("LiveEvents", "Live Events have successfully been updated, and this is coming from the Events Activity!!");

                intent.getStringExtra("com.norvelor.encuratecore.LIVE_EVENTS_UPDATE_SUCCESS");

                // Sorting must come first so setupEvents reads the fresh array, and removeAllViews
                // must come before setupEvents or the new cells would be added after the old ones.
                sortEvents();
                eventsWrap.removeAllViews();
                setupEvents();
                applyStyles();
                StyledActivity.applyStyleToView(getApplicationContext(), eventsWrap, eventItemsStyle);
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for Live Event updates while this Activity is in the foreground; a resume without
        // a stop finds the receiver and the cells still there, so both are taken away first.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.norvelor.encuratecore.LIVE_EVENTS_UPDATE_SUCCESS"));
        } catch (NullPointerException error) {
            error.printStackTrace();
        }

        sortEvents();
        eventsWrap.removeAllViews();
        setupEvents();
        applyStyles();
        StyledActivity.applyStyleToView(getApplicationContext(), eventsWrap, eventItemsStyle);

    }

    @Override
    public void onStop() {

        // Drops the background bitmap so the view does not hold it while the screen is stopped.
        ImageView bg = findViewById(R.id.bg_img);
        if(bg != null)
            bg.setImageBitmap(null);

        // The cells are recreated from scratch in onResume, so none need to be kept here.
        eventsWrap.removeAllViews();

        // Stop receiving Live Event updates, specifically ONLY from this Activity
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);

        super.onStop();
    }





    /**
     * Adds one cell per sorted event, each sized from the display width. For example, a 1080-pixel
     * width gives each cell a 270 by 202 image area.
     */
    private void setupEvents() {

        // Get the window width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;


        for(EventModel event : sortedEvents) {

            EventsCell cell = new EventsCell(this);
            cell.setDimensions(width);
            cell.init(this, event, eventItemsStyle);

            eventsWrap.addView(cell);

        }

    }

    /**
     * Keeps only events whose shouldBeShownOn returns true for now, then sorts them. Arrays.sort
     * on objects uses EventModel's natural ordering. No events, or none for today, gives an empty
     * array and an empty list.
     */
    private void sortEvents() {

        // A single Calendar is read once, so every event is tested against the same moment.
        Calendar today = Calendar.getInstance();

        List<EventModel> filtered = new ArrayList<>();
        for(EventModel event: app.getEvents()) {

            if(event.shouldBeShownOn(today)) {
                filtered.add(event);
            }

        }

        // The array is sized exactly to the filtered count, so toArray fills this array in place.
        sortedEvents = new EventModel[filtered.size()];
        filtered.toArray(sortedEvents);

        Arrays.sort(sortedEvents);

    }


}
