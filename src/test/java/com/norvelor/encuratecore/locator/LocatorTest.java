/*
 * Runs the locators from the home screen with no hardware. setUp grants fine location and turns on
 * GPS and Bluetooth in their shadows. It starts every tour, gives Robolectric the LocatorService
 * binder so the bind succeeds, and records each UPDATE_LOCATION_REQUEST broadcast in moves. Beacon
 * tests push scan results into the callback held by the scanner shadow, then combine real sleeps
 * with looper idles, because the manager's timer is not driven by the main looper alone. Geofence
 * tests send transitions through the app's own PendingIntent. The URL test calls EddystoneBeacon
 * directly.
 */
package com.norvelor.encuratecore.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.home.HomeActivity;
import com.norvelor.encuratecore.pointsofinterest.PointOfInterestActivity;
import com.norvelor.thegroveglenview.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locators from the home screen on: the Bluetooth LE scanner shadow's callback gets Eddystone-UID
 * frames, and GPSManager's receiver gets what Play services would send through the app's
 * PendingIntents. Both tours are started.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

    /**
     * The Robolectric application, used for shadows, services and broadcasts.
     */
    private Application app;
    /**
     * Location broadcasts in the order they arrive. Index 0 is the first move and index 1 the next
     * one, such as the clearing after an exit.
     */
    private final List<Intent> moves = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Screens.launch();
        // AppManager is a singleton that lives for the whole JVM, so a locator found in one test
        // would otherwise still be current in the next.
        AppManager.getInstance().clearCurrentLocator(); // left by an earlier test in this JVM
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppManager.getInstance().startTours(Arrays.asList(AppManager.getApp().getTours()));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { moves.add(intent); }
        }, new IntentFilter(AppManager.UPDATE_LOCATION_REQUEST));
        // The system's part: Robolectric binds only to a service binder it is given
        LocatorService service = Robolectric.setupService(LocatorService.class);
        // Maps the service's component to the binder from onBind, so the app's bindService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocatorService.class), service.onBind(null));
        // Opening Home starts the scan, which registers the callback that the beacon test reads.
        Screens.open(new Intent(app, HomeActivity.class));
    }

    @Test
    public void strongBeaconOpensItsPointWeakOrUnknownDoNot() throws Exception {
        // Takes the first callback registered with the scanner shadow.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        for (int i = 0; i < 4; i++) {
            // Each round sends beacon 1 weak at -90 and beacon 2 strong at -50 with an unknown
            // instance, then advances the looper one second.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, uidFrame("00:00:00:00:00:01", "000000000001", -90));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, uidFrame("00:00:00:00:00:02", "000000000002", -50));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Two and a half seconds of real time lets the timer tick at least twice. The idle that
        // follows delivers anything those ticks posted.
        Thread.sleep(2500); // the manager's timer checks once a second
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, moves.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advances the looper clock 20 s before the same beacon is heard again, now at -60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        for (int i = 0; i < 4; i++) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, uidFrame("00:00:00:00:00:01", "000000000001", -60));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Waits up to 40 times 250 ms, 10 s of real time, for the first broadcast.
        for (int i = 0; i < 40 && moves.isEmpty(); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Beacon 1 belongs to loc-garden, and reaching it opens the rose garden's point of
        // interest.
        assertEquals("loc-garden", moves.get(0).getStringExtra(AppManager.UPDATE_CURRENT_LOCATION));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PointOfInterestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList("poi-rose-garden"), Arrays.asList(opened.getStringArrayExtra("POINT_OF_INTEREST_IDS")));

        // Out of range: once its readings are stale the beacon's locator is no longer current
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // Up to 10 s more for a second broadcast. The check that follows does not depend on the
        // broadcast arriving.
        for (int i = 0; i < 40 && moves.size() < 2; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(AppManager.getInstance().getCurrentLocatorID());
    }

    @Test
    public void geofenceEnterNotifiesInTheBackgroundAndExitClears() throws Exception {
        // The process is marked as cached, so the app counts as in the background. The enter event
        // then posts a notification instead of starting a screen.
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
        cached.pid = Process.myPid();
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(cached));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening Home a second time must not register a second scan callback.
        Screens.open(new Intent(app, HomeActivity.class)); // Home again: the locator scan starts again
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // One enter event gives one GeoFenceEnter log entry and a move to loc-courtyard.
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals(1, ShadowLog.getLogsForTag("loc-GeoFenceEnter").size());
        assertEquals("loc-courtyard", moves.get(0).getStringExtra(AppManager.UPDATE_CURRENT_LOCATION));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both notification channels exist. The posted notification uses the plural one and opens
        // the courtyard's two points of interest.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(AppManager.POINTS_OF_INTEREST_NOTIFICATION, posted.getChannelId());
        assertEquals("Points of interest", notifications.getNotificationChannel(posted.getChannelId()).getName());
        assertEquals("Point of interest", notifications.getNotificationChannel(AppManager.POINT_OF_INTEREST_NOTIFICATION).getName());
        assertEquals("You are at the Lion Fountain", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(posted.contentIntent).getSavedIntent().getStringArrayExtra("POINT_OF_INTEREST_IDS").length);

        // The exit removes the notification and broadcasts with no location extra, which clears
        // the current locator.
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(moves.get(1).hasExtra(AppManager.UPDATE_CURRENT_LOCATION));
        assertNull(AppManager.getInstance().getCurrentLocatorID());
    }

    @Test
    public void urlFrameWithAReservedByteIsRejected() {
        // The second frame differs from the first in its name byte and its last byte. The
        // assertion shows that the URL decoded from the first frame is kept.
        EddystoneBeacon beacon = new EddystoneBeacon(new byte[18]);
        beacon.updateURL(new byte[]{0x10, 0, 0x03, 'a', 0x07});
        beacon.updateURL(new byte[]{0x10, 0, 0x03, 'b', (byte) 0x80});
        assertEquals("https://a.com", beacon.getURL());
    }

    /** Play services' geofence broadcast: the app's PendingIntent filled in with the event. */
    private void geofence(int transition) throws Exception {
        // The geofence is written to a parcel and marshalled to bytes, the form this intent's
        // geofence_list extra carries. The request ID names the locator the event belongs to.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("lctr-gps-1").setCircularRegion(42.0695, -87.7878, 25)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Arrays.asList(parcel.marshall()));
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        // FLAG_NO_CREATE returns the PendingIntent that GPSManager already made with this action,
        // package and request code 0, or null if none exists. With null, send throws and the test
        // fails.
        PendingIntent.getBroadcast(app, 0, new Intent(GPSManager.GEOFENCE_INTENT_ACTION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE).send(app, 0, event);
        // Idling delivers the broadcast to the receiver and runs whatever it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An Eddystone-UID advertisement for the configured namespace and the given instance. */
    private ScanResult uidFrame(String address, String instance, int rssi) {
        // 31 bytes, the size of a legacy BLE advertisement. The bytes after the ID are left at
        // zero.
        byte[] adv = new byte[31];
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE};
        System.arraycopy(head, 0, adv, 0, head.length);
        String ids = "A1B2C3D4E5F60718293A" + instance;
        // Turns 32 hex digits into 16 bytes: 20 digits from the fixed namespace and 12 from the
        // instance. For example, "000000000001" ends the frame with 00 00 00 00 00 01.
        for (int i = 0; i < 16; i++) adv[head.length + i] = (byte) Integer.parseInt(ids.substring(2 * i, 2 * i + 2), 16);
        // Stamps the result with the current elapsed time so it reads as a fresh reading.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(adv),
                rssi, SystemClock.elapsedRealtimeNanos());
    }
}
