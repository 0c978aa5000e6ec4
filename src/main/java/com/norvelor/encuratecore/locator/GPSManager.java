/*
 * Registers a circular geofence for each GPS locator with Play services and requests high-accuracy
 * location updates, with both delivered as broadcasts back to this same receiver. startMonitoring
 * must run first: it stores the locator list that the enter and exit handlers search, registers
 * the receiver for both actions and builds the two pending intents. onReceive splits incoming
 * intents by action. Geofence transitions are matched to the stored models by request id, which is
 * the locator id, then logged and passed to the delegate. Location fixes and availability changes
 * are only logged. The delegate supplies the logger and holds the current and active locator
 * state.
 */
package com.norvelor.encuratecore.locator;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.GPSModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Attached as failure listener only to addGeofences; requestLocationUpdates gets no listener.
 */
public class GPSManager extends BroadcastReceiver implements OnFailureListener {

    public static final String LOCATION_INTENT_ACTION = "where are we now";
    public static final String GEOFENCE_INTENT_ACTION = "quack";
    private final LocatorDelegate delegate;
    private final GeofencingClient geofencingClient;

    /**
     * Empty until startMonitoring replaces it, so a transition that arrives earlier matches no
     * model.
     */
    private ArrayList<GPSModel> gpsLocators = new ArrayList<>();
    private final FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Asked of the delegate on every call rather than stored here.
     */
    private EventLogger getLog() { return delegate.getLogger(); }

    public GPSManager(Context context, LocatorDelegate delegate) {
        this.delegate = delegate;
        geofencingClient = LocationServices.getGeofencingClient(context);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }
    /**
     * Callers pass a non-empty list; LocatorService calls this only when at least one locator has
     * GPS data.
     */
    public void startMonitoring(Context context, ArrayList<GPSModel> locators) {

        // Kept by reference; the ids in this list must match the request ids registered below, or
        // transitions find no model.
        this.gpsLocators = locators;

        IntentFilter filter = new IntentFilter();
        filter.addAction(LOCATION_INTENT_ACTION);
        filter.addAction(GEOFENCE_INTENT_ACTION);

        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED keeps
        // other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        for ( GPSModel locator : locators) {
            // The radius is cast to float because setCircularRegion takes a float in metres.
            Log.i("GPS", String.format("Adding geofence Lat=%.4f Long=%.4f Radius=%f", locator.getLatitude(), locator.getLongitude(), (float)locator.getRadius()));
            // The locator id becomes the request id, which enterGeofence and exitGeofence compare
            // against.
            builder.addGeofence(new Geofence.Builder()
                    .setRequestId(locator.getLocator().getId())
                    .setCircularRegion(locator.getLatitude(), locator.getLongitude(), (float)locator.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(0)
                    .build());
        }
        // A device already inside a fence gets an enter event right after registration, so the
        // current locator can be set without moving.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        Intent intent = new Intent(GEOFENCE_INTENT_ACTION);
        intent.setPackage(context.getPackageName());
        // Both pending intents use request code 0 but differ by action, so they stay distinct and
        // FLAG_UPDATE_CURRENT does not merge them. Play services fills in both with its event, so
        // from API 31 they must be declared mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pending = PendingIntent.getBroadcast(context,0, intent, flags);

        geofencingClient.addGeofences(builder.build(), pending)
                .addOnFailureListener(this);

        // Asks for a fix about every 10000 ms, that is 10 s, at high accuracy.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(10000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        intent = new Intent(LOCATION_INTENT_ACTION);
        intent.setPackage(context.getPackageName());
        pending = PendingIntent.getBroadcast(context,0, intent, flags);

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, pending);
    }

    @Override
    public void onFailure(Exception e) {
        // Failures are only printed; the delegate is not told.
        e.printStackTrace();
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Both pending intents target this receiver, so the action is the only way to tell them
        // apart.
        if (GEOFENCE_INTENT_ACTION.equals(intent.getAction())) {

            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // On an error event nothing reaches the delegate.
            if (event.hasError()) {
                Log.e("GPS", GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()));
                return;
            }

            // One event can carry several fences, all sharing the same transition type.
            List<Geofence> triggered = event.getTriggeringGeofences();
            // Only enter and exit were requested, so no other transition case is handled.
            switch (event.getGeofenceTransition()) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    for (Geofence g: triggered) {
                        Log.i("GPS", String.format("Enter geofence id: %s", g.getRequestId()));
                        enterGeofence(g);
                    }
                    break;

                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    for (Geofence g : triggered) {
                        Log.i("GPS", String.format("Exit geofence id: %s", g.getRequestId()));
                        exitGeofence(g);
                    }
                    break;
            }

        } else if (LOCATION_INTENT_ACTION.equals(intent.getAction())) {

            // An update intent carries either a location result or an availability change.
            if (LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                Location latest = result.getLastLocation();

                Log.i("GPS", String.format("Lat: %.6f\tLong: %.6f", latest.getLatitude(), latest.getLongitude()));
                // Fixes are recorded but play no part in choosing a locator.
                getLog().locatorGPS(latest.getLatitude(), latest.getLongitude(), latest.getAccuracy());

            } else if (LocationAvailability.hasLocationAvailability(intent)) {

                LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
                Log.i("GPS", availability.isLocationAvailable() ? "Location Available :)" : "Location not available");
            }
        } else Log.i("GPS", intent.getAction() == null ? "null intent action" : intent.getAction());
    }

    /**
     * Scans every model with a matching id and logs each one. It stops at the first model the
     * delegate accepts as current and then makes it active; a rejected model lets the scan go on
     * to later ones.
     */
    private void enterGeofence(Geofence geofence) {
        for (GPSModel model: gpsLocators) {
            if (!model.getLocator().getId().equals(geofence.getRequestId())) continue;
            getLog().locatorGeoFenceEnter(model);

            if (delegate.doesSetCurrentLocator(model.getLocator())) {
                delegate.doesSetActiveLocator(model.getLocator());
                break;
            }
        }
    }

    /**
     * Logs every matching model, then clears the current locator only if it is the fence just
     * left. For example, with current "A", exiting "B" clears nothing.
     */
    private void exitGeofence(Geofence geofence) {
        for (GPSModel model: gpsLocators) {
            if (!model.getLocator().getId().equals(geofence.getRequestId())) continue;
            getLog().locatorGeoFenceExit(model);
        }

        String currentLocator = delegate.getCurrentLocatorID();
        if (currentLocator != null && currentLocator.equals(geofence.getRequestId())) {
            delegate.clearCurrentLocator();
        }
    }
}
