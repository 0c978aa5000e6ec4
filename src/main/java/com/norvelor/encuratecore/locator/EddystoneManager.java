package com.norvelor.encuratecore.locator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.LocatorModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EddystoneManager {

    private static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /**
     * Also the history length kept per beacon by trimRSSIs, so the 20-second average in
     * gatherEddystones can only use about the last 10 seconds of readings.
     */
    static private final long integralTimespan = 10L * 1000L * 1000L * 1000L;//10 seconds in nanoseconds
    static private final int integralRequiredCount = 2; //need at least two readings to use for our integral, even if averaged
    /**
     * Applied in gatherEddystones before sorting, so another beacon must be more than 5 dBm
     * stronger to displace the current locator.
     */
    static private final int currentLocatorBonus = 5; //adjust 5 dBm in favor of staying with our current locator
    static private final int activeLocatorBonus = 5;  //adjust 5 dBm in favor of staying with our active locator, if the current one is not the active one

    private EventLogger getLog() {
        return delegate.getLogger();
    }

    private final LocatorDelegate delegate;

    private BluetoothLeScanner bluetoothLeScanner;
    private Collection<byte[]> namespaces = null;
    private final Map<String, EddystoneBeacon> eddystones = new HashMap<String, EddystoneBeacon>(); //keyed by mac address
    private final Map<String, Long> unknowns = new HashMap<String, Long>(); //keyed by mac address, value is last seen nanosecond time
    private final ScanCallback scanCallback = new ScanCallback();
    private Timer timer = null;

    public EddystoneManager(LocatorDelegate delegate) {

        this.delegate = delegate;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public class ScanCallback extends android.bluetooth.le.ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {

            if (scanResult == null || scanResult.getScanRecord() == null) {
                return;
            }

            long timestamp = scanResult.getTimestampNanos();
            String macAddress = scanResult.getDevice().getAddress();

            //how strong the radio signal is
            int rssi = scanResult.getRssi();

            ScanRecord scanRecord = scanResult.getScanRecord();
            if (scanRecord == null) {
                return;
            }

            // Get service data, null if there is none
            byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
            if (serviceData == null) {
                return;
            }

            eddystoneDiscovered(serviceData, macAddress, rssi, timestamp);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            for (ScanResult scanResult : results) {
                this.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    synchronized void startMonitoring(Collection<byte[]> namespaces) {

        if (bluetoothLeScanner == null) {
            return;
        }

        this.namespaces = namespaces;

        // Build filter
        ArrayList<ScanFilter> allScanFilters = new ArrayList<ScanFilter>();

        ScanFilter eddystoneFilter = new ScanFilter.Builder()
                .setServiceUuid(EDDYSTONE_SERVICE_UUID)
                .build();
        allScanFilters.add(eddystoneFilter);

        // Build settings (balanced scan mode)
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0)
                .build();

        bluetoothLeScanner.startScan(allScanFilters, settings, scanCallback);

        for (byte[] namespace : namespaces) {
            getLog().locatorStartMonitoringBeaconGroup(namespace);
        }

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                long timestamp = SystemClock.elapsedRealtimeNanos();
                checkForEddystoneUpdates(timestamp);
            }
        };

        // Re-evaluates the locators every second, starting one second after monitoring begins, on
        // the Timer's own thread; the synchronized methods serialise this with the scan callbacks.
        timer.schedule(timerTask, 1000, 1000);
    }

    synchronized void stopMonitoring() {

        // A null namespaces means monitoring is not running, so a second call does nothing.
        if (bluetoothLeScanner == null || namespaces == null) {
            return;
        }

        bluetoothLeScanner.stopScan(scanCallback);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        for (byte[] namespace : namespaces) {
            getLog().locatorStopMonitoringBeaconGroup(namespace);
        }
        this.namespaces = null;
    }

    synchronized void checkForEddystoneUpdates(long timestamp) {

        EddystoneWithRSSI[] eddystonesWithRSSIs = gatherEddystones(timestamp);
        if (eddystonesWithRSSIs.length == 0) {
            //No locators are being seen, so a current locator that is one of our beacons has been left
            String currentLocatorID = delegate.getCurrentLocatorID();
            for (EddystoneBeacon eddy : eddystones.values()) {
                if (currentLocatorID != null && currentLocatorID.equals(eddy.getLocatorID())) {
                    delegate.clearCurrentLocator();
                    break;
                }
            }
            return;
        }

        eddystonesUpdated(eddystonesWithRSSIs);
    }

    private synchronized void eddystonesUpdated(EddystoneWithRSSI[] eddystonesWithRSSIs) {

        //Process us with decreasing RSSI values as long as RSSI >= 0 (thus ignore everything less than 0).
        //The first locator found to be usable, we select as our current locator.
        //If no locators are usable, the current locator is cleared.

        EddystoneWithRSSI newLocatorEW = null;

        // The array is sorted by descending adjusted RSSI, so the first usable locator is the
        // strongest, and once a value is negative every later one is too.
        for (EddystoneWithRSSI ew : eddystonesWithRSSIs) {
            Log.d("EddystoneManager", String.format("%d", ew.rssi));
            if (ew.rssi < 0) {
                break;
            }

            LocatorModel locator = ew.beacon.getLocator();
            if (locator != null && delegate.doesSetCurrentLocator(locator)) {
                delegate.doesSetActiveLocator(locator);
                newLocatorEW = ew;
                break;
            }
        }

        if (newLocatorEW == null) {
            //Nobody usable was found
            delegate.clearCurrentLocator();
        }
    }

    synchronized private EddystoneWithRSSI[] gatherEddystones(long timestamp) {

        //We produce RSSI values for each beacon we have an identity for and weigh them against known biases
        //We do not choose the locator to use, that is the caller's responsibility.

        ArrayList<EddystoneWithRSSI> eddystonesWithRSSIs = new ArrayList<EddystoneWithRSSI>();

        // Both windows end at the current elapsed-realtime time, which uses the same clock as the
        // scan timestamps.
        long t_0only = timestamp - 10L * 1000L * 1000L * 1000L;
        long t_01 = timestamp - 20L * 1000L * 1000L * 1000L;

        String currentLocatorID = delegate.getCurrentLocatorID();
        String activeLocatorID = delegate.getActiveLocatorID();

        for (EddystoneBeacon eddy : eddystones.values()) {
            String locatorID = eddy.getLocatorID();
            if (eddy.getModel() == null || locatorID == null) {
                continue;
            }

            //Minimum number of readings needed for a valid average
            int requiredCount;

            //Take the larger of the averages over the last 10 and the last 20 seconds
            int rssi_01;

            //a bonus to make sure we hang on to the locator we're currently using
            int rssiBias = 0;

            if (locatorID.equals(currentLocatorID) || locatorID.equals(activeLocatorID)) {

                //For the current or active locator a single reading is enough.
                requiredCount = 1;

                if (locatorID.equals(currentLocatorID)) {

                    rssiBias += currentLocatorBonus;
                } else {

                    rssiBias += activeLocatorBonus;
                }
            } else {

                //Other beacons need more readings to be used

                requiredCount = integralRequiredCount;
            }

            int rssi_0only = eddy.rssiAverageByTime(t_0only, timestamp, requiredCount); //The last 10 seconds
            rssi_01 = eddy.rssiAverageByTime(t_01, timestamp, requiredCount); //The last 20 seconds

            // The 10-second window lies inside the 20-second one; when the longer one is invalid
            // the beacon is skipped. When only the shorter one fails, its MIN_VALUE loses in the
            // max below.
            if (rssi_01 == Integer.MIN_VALUE) {
                //eddystone is just brand new or stale, skip it.
                continue;
            }

            rssi_01 = Math.max(rssi_0only, rssi_01);

            // Subtracting the model's expected RSSI turns the value into a margin above that
            // threshold; eddystonesUpdated treats a negative margin as unusable.
            int rssi = rssi_01 + rssiBias - eddy.getModel().getEddystoneRSSI();

            eddystonesWithRSSIs.add(new EddystoneWithRSSI(eddy, rssi));
        }

        EddystoneWithRSSI[] sortedEddystonesWithRSSIs = new EddystoneWithRSSI[eddystonesWithRSSIs.size()];
        eddystonesWithRSSIs.toArray(sortedEddystonesWithRSSIs);
        Arrays.sort(sortedEddystonesWithRSSIs);

        return sortedEddystonesWithRSSIs;
    }

    static class EddystoneWithRSSI implements Comparable<EddystoneWithRSSI> {
        public final EddystoneBeacon beacon;
        public final int rssi;

        public EddystoneWithRSSI(EddystoneBeacon beacon, int rssi) {

            this.beacon = beacon;
            this.rssi = rssi;
        }

        @Override
        public int compareTo(EddystoneWithRSSI eddy) {

            // Sorts in descending RSSI order; both values are bounded RSSI figures, so the
            // subtraction cannot overflow in practice.
            return eddy.rssi - this.rssi;
        }
    }

    synchronized private void eddystoneDiscovered(byte[] serviceData, String macAddress, int rssi, long timestamp) {

        EddystoneBeacon eddy = eddystones.get(macAddress);
        if (eddy == null) {

            //Not a known Eddystone
            if (EddystoneBeacon.frameType(serviceData) != EddystoneBeacon.FrameType.uid) {
                return; //The UID frame type is the only frame type we expect ahead of time
            }

            //we must make a new eddystone DTO
            eddy = new EddystoneBeacon(serviceData);

            //is it an eddystone we care to use?
            LocatorModel loc = delegate.locatorModelFor(eddy.getNamespace(), eddy.getBeaconID());

            if (loc == null || loc.getEddystone() == null) {

                // Unknown beacons are never added to eddystones, so they are rebuilt on every
                // frame; this limits their log line to once per address per hour (3600 s in
                // nanoseconds).
                if (!unknowns.containsKey(macAddress) || (timestamp - unknowns.get(macAddress)) > 3600000000000L) {
                    getLog().locatorUnknownEddy(eddy.getNamespace(), eddy.getBeaconID(), rssi);
                    unknowns.put(macAddress, timestamp);
                }
                return;
            }

            eddy.setModel(loc.getEddystone());

            eddystones.put(macAddress, eddy);

            getLog().locatorEddy(eddy.getNamespace(), eddy.getBeaconID(), rssi, eddy.getLocatorID(), eddy.getTxPower());

        } else {

            //This eddystone is already known

            EddystoneBeacon.FrameType frameType = EddystoneBeacon.frameType(serviceData);
            switch (frameType) {
                default:
                    break;
                case uid: {
                    Long lastSeenTimestamp = eddy.getLastTimestamp();
                    // A beacon's first UID frame only registers it; RSSI is recorded only from
                    // later UID frames.
                    eddy.newRSSI(rssi, timestamp);
                    // Uses the current clock rather than the scan timestamp, so readings delivered
                    // late can be trimmed straight away.
                    eddy.trimRSSIs(SystemClock.elapsedRealtimeNanos() - integralTimespan); //only the last integralTimespan of memory used in integrals

                    if (lastSeenTimestamp == null || ((timestamp - lastSeenTimestamp) > 1L * 60L * 60L * 1000L * 1000L * 1000L)) {
                        getLog().locatorEddy(eddy.getNamespace(), eddy.getBeaconID(), rssi, eddy.getLocatorID(), eddy.getTxPower());
                    }
                }
                break;
                case tlm:
                    if (eddy.updateTLM(serviceData)) {
                        getLog().locatorEddyTLM(eddy.getNamespace(), eddy.getBeaconID(), rssi, eddy.getLocatorID(), eddy.getTxPower(), eddy.getTemperature(), eddy.getVoltage(), eddy.getPDUCount(), eddy.getUptime(), eddy.getVersion());
                    }
                    break;
                case url:
                    if (eddy.updateURL(serviceData)) {
                        getLog().locatorEddyURL(eddy.getNamespace(), eddy.getBeaconID(), rssi, eddy.getLocatorID(), eddy.getTxPower(), eddy.getURL(), eddy.getUrlPower());
                    }
                    break;
            }
        }
    }
}
