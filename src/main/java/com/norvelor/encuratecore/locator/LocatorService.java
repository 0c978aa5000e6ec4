/*
 * Bound service that splits a set of locators between an Eddystone manager and a GPS manager and
 * starts each one that has work. Clients bind, get the service through Binder.getService, then
 * call startLocatorScan with the locators and a delegate. Each call first tears down the previous
 * scan. The local broadcaster is created in onCreate.
 */
package com.norvelor.encuratecore.locator;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvelor.encuratecore.models.EddystoneModel;
import com.norvelor.encuratecore.models.GPSModel;
import com.norvelor.encuratecore.models.LocatorModel;

import java.util.ArrayList;
import java.util.HashSet;

public class LocatorService extends Service {

    /**
     * getService returns the outer instance directly, so it works only for clients in the same
     * process.
     */
    public class Binder extends android.os.Binder {
        public LocatorService getService() { return LocatorService.this; }
    }
    private final IBinder locationServiceBinder = new LocatorService.Binder();
    private LocalBroadcastManager broadcaster;
    private EddystoneManager eddystoneManager = null;
    private GPSManager gpsManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return locationServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called for later binds.
        return false;
    }

    public void startLocatorScan(LocatorModel[] locators, LocatorDelegate delegate) {

        ArrayList<EddystoneModel> eddystones = new ArrayList<>();
        ArrayList<GPSModel> gpsLocators = new ArrayList<>();
        // Namespaces go into a set, so repeated entries are handed over only once.
        HashSet<byte[]> namespaces = new HashSet<>();

        // A scan started by an earlier call is stopped first, so its receiver and timer do not
        // handle every event a second time.
        if (eddystoneManager != null) eddystoneManager.stopMonitoring();
        if (gpsManager != null) {
            // The old manager is unregistered before a new one is built, so it stops receiving
            // broadcasts.
            unregisterReceiver(gpsManager);
            gpsManager = null;
        }

        // A locator with both Eddystone and GPS data goes into both lists.
        for (LocatorModel locator : locators) {
            if (locator.getEddystone() != null) {
                eddystones.add(locator.getEddystone());
                namespaces.add(locator.getEddystone().getNamespace());
            }

            if (locator.getGPS() != null) {
                gpsLocators.add(locator.getGPS());
            }
        }

        // Eddystone scanning needs API 21 and at least one Eddystone locator.
        if (!eddystones.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            eddystoneManager = new EddystoneManager(delegate);
            eddystoneManager.startMonitoring(namespaces);
        }

        if (!gpsLocators.isEmpty()) {
            // Each call creates a new GPSManager and registers it again; its pending intents
            // replace the previous manager's requests.
            gpsManager = new GPSManager(this, delegate);
            gpsManager.startMonitoring(this, gpsLocators);
        }
    }

    /**
     * Returns null if called before onCreate.
     */
    public LocalBroadcastManager getBroadcaster() {
        return broadcaster;
    }
}
