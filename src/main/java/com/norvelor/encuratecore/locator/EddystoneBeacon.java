/*
 * Holds what has been heard from one beacon: identity parsed from a UID frame, a time-stamped list
 * of signal strengths, and the latest telemetry and URL values. frameType must classify a payload
 * as uid before the constructor runs, which guarantees the 18 bytes it reads. Callers then add
 * readings with newRSSI and trimRSSIs, pass TLM and URL payloads to updateTLM and updateURL, and
 * ask rssiAverageByTime for a time-weighted average; the model is attached separately through
 * setModel.
 */
package com.norvelor.encuratecore.locator;

import com.norvelor.encuratecore.models.EddystoneModel;
import com.norvelor.encuratecore.models.LocatorModel;

import java.util.ArrayList;
import java.util.Arrays;

public class EddystoneBeacon {

    static class History {
        public final int rssi;
        public final long timestamp;

        public History(int rssi, long timestamp) {

            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////

    // Model Data
    private EddystoneModel model;

    // Eddystone Data As Seen
    private ArrayList<History> history; // RSSI only valid for UID hits

    private final byte txPower;
    private final byte[] namespace;
    private final byte[] beaconID;
    private byte urlTxPower;
    private String url;
    private double temperature;
    private int voltage;
    private int pduCount;
    private int uptime;
    private int version;

    /////////////////////////////////////////////////////////////////////////////////////

    // Model

    public String getLocatorID() {

        // they might not have been able to find us in the model
        if (model != null) {
            return model.getLocator().getId();
        }
        return null;
    }

    public LocatorModel getLocator() {

        if (model != null) {
            return model.getLocator();
        }
        return null;
    }

    public EddystoneModel getModel() {

        return model;
    }

    public void setModel(EddystoneModel model) {

        this.model = model;
    }

    // Frame Data As Seen

    public byte[] getNamespace() {

        return namespace;
    }

    public byte[] getBeaconID() {

        return beaconID;
    }

    public String getURL() {

        return url;
    }

    public byte getTxPower() {

        return txPower;
    }

    public byte getUrlPower() {

        return urlTxPower;
    }

    public double getTemperature() {

        return temperature;
    }

    public int getVoltage() {

        return voltage;
    }

    public int getPDUCount() {

        return pduCount;
    }

    public int getUptime() {

        return uptime;
    }

    public int getVersion() {

        return version;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    public EddystoneBeacon(byte serviceData[]) {

        // MIN_VALUE, NaN and null mark values not yet received; updateTLM and updateURL test
        // temperature and url against them to report a first arrival.
        history = new ArrayList<History>();
        urlTxPower = Byte.MIN_VALUE;
        url = null;
        temperature = Double.NaN;
        voltage = Integer.MIN_VALUE;
        pduCount = Integer.MIN_VALUE;
        uptime = Integer.MIN_VALUE;
        version = Integer.MIN_VALUE;

        // Byte 1 is a signed tx power, bytes 2 to 11 the 10-byte namespace and bytes 12 to 17 the
        // 6-byte id; copyOfRange gives independent arrays.
        txPower = serviceData[1];
        namespace = Arrays.copyOfRange(serviceData, 2, 12);
        beaconID = Arrays.copyOfRange(serviceData, 12, 18);
    }

    public enum FrameType {
        uid,
        url,
        tlm,
        unknown
    }

    /**
     * Checks the first byte and the minimum length accepted for each parser: 18 bytes for uid, 4
     * for url and 14 for tlm; a 12-byte payload starting with 0x00, for example, gives unknown.
     */
    public static FrameType frameType(byte[] serviceData) {

        if (serviceData.length < 1) {
            return FrameType.unknown;
        }

        switch (serviceData[0]) {
            case 0x00:
                if (serviceData.length >= 18) {
                    return FrameType.uid;
                }
                return FrameType.unknown;
            case 0x10:
                if (serviceData.length >= 4) {
                    return FrameType.url;
                }
                return FrameType.unknown;
            case 0x20:
                if (serviceData.length >= 14) {
                    return FrameType.tlm;
                }
                return FrameType.unknown;
            default:
                return FrameType.unknown;
        }
    }

    /**
     * Readings are appended, not sorted; rssiAverageByTime and getLastTimestamp assume they arrive
     * in increasing timestamp order.
     */
    public void newRSSI(int rssi, long timestamp) {

        history.add(new History(rssi, timestamp));
    }

    public void trimRSSIs(long timestamp) {

        ArrayList<History> newHistory = new ArrayList<History>();
        for (History rssiHistory : history) {

            if (timestamp <= rssiHistory.timestamp) {
                newHistory.add(rssiHistory);
            }
        }
        history = newHistory;
    }

    public int rssiCount() {

        return history.size();
    }

    public Long getLastTimestamp() {

        if (history.isEmpty()) {
            return null;
        }
        return history.get(history.size() - 1).timestamp;
    }

    /**
     * Averages the signal over the window, weighting each reading by how long it lasted until the
     * next, or returns Integer.MIN_VALUE. Example: readings at 0, 4, 8 with -60, -70, -80, window
     * 2 to 10, requiredCount 1: i0 becomes 1, the reading at 0 covers 2..4 (-120), the one at 4
     * covers 4..8 (-280), the last covers 8..10 (-160), and -560 over 8 gives -70.
     */
    public int rssiAverageByTime(long startTimestamp, long endTimestamp, int requiredCount) {

        if (endTimestamp < startTimestamp || history.size() < requiredCount) {
            //when end < start, requested time range is invalid
            //when history does not have at least the required number of items, we will not have any chance of getting a valid average
            //        ((tt)   (tt)        ]     ); => last is possibly included
            //      (                           ); => none are included
            //(                              )   ; => all may be included
            return Integer.MIN_VALUE;
        }

        int i0 = 0;
        // i0 ends at the first reading at or after the start; if every reading is earlier, the
        // window holds none.
        while (startTimestamp > history.get(i0).timestamp) { //do not stop merely because we overshot
            i0++;
            if (i0 == history.size()) {
                return Integer.MIN_VALUE;
            }
        }

        double weightedTotal = 0;

        // With earlier readings, the gap from the start to the first in-window reading is credited
        // to the reading just before it; if that first reading is not before the end, the window
        // is empty.
        if (i0 > 0) {
            if (history.get(i0).timestamp >= endTimestamp) {
                //        ]    (  .  )     );
                return Integer.MIN_VALUE;
            }

            //use the last reading before the start, as if that reading continued until the start
            //    tt]  (
            //        t]  (
            //         ]  (
            //          ](
            weightedTotal += ((double) (history.get(i0).timestamp - startTimestamp)) * history.get(i0 - 1).rssi;
        } else {
            // With no earlier reading, the window is shortened to begin at the first reading, so
            // the divisor below covers only observed time.
            startTimestamp = history.get(i0).timestamp;
        }
        int i1 = i0;

        // Each step credits a reading with the time until the next one, stopping at the last
        // reading or before one that lies past the end.
        while (history.get(i1).timestamp < endTimestamp) { //we should not have started out that way
            if ((i1 + 1) == history.size() || history.get(i1 + 1).timestamp > endTimestamp) {
                break;
            }

            if (history.get(i1).timestamp > startTimestamp) {
                //( .  (   tt]   )   );
                weightedTotal += ((double)(history.get(i1 + 1).timestamp - history.get(i1).timestamp)) * history.get(i1).rssi;
            } else {
                //(    (.  t]    )  );
                weightedTotal += ((double)(history.get(i1 + 1).timestamp - startTimestamp)) * history.get(i1).rssi;
            }

            i1++;
        }

        if (history.get(i1).timestamp < endTimestamp) {
            //( (t]  .   )    );
            weightedTotal += ((double)(endTimestamp - history.get(i1).timestamp)) * history.get(i1).rssi;
            i1++;
        }

        // i1 - i0 counts readings inside the window; the one before the start, used only for the
        // first gap, is not counted.
        if (i1 - i0 < requiredCount) {
            return Integer.MIN_VALUE;
        }

        long timespan = endTimestamp - startTimestamp;
        if (timespan <= 0) {
            return Integer.MIN_VALUE;
        }

        return (int) Math.round(weightedTotal / timespan);

    }

    public boolean updateTLM(byte serviceData[]) {

        // Captured before parsing so the result is true only for the first TLM frame, while
        // temperature was still NaN.
        boolean temperatureKnown = !Double.isNaN(temperature);

        version = serviceData[1];
        // Voltage is an unsigned 16-bit big-endian value; masking each byte with 0xff stops sign
        // extension.
        voltage = (serviceData[2] & 0xff) << 8 | (serviceData[3] & 0xff);//2 bytes
        // Byte 4 is signed whole degrees and byte 5 an unsigned fraction in 256ths, so 0x17 and
        // 0x80 give 23 + 0.5 = 23.5.
        temperature = serviceData[4] + (serviceData[5] & 0xff) / 256.0;//2 bytes
        pduCount = (serviceData[6] & 0xff) << 24 |
                (serviceData[7] & 0xff) << 16 |
                (serviceData[8] & 0xff) << 8 |
                (serviceData[9] & 0xff);//4 bytes
        uptime = (serviceData[10] & 0xff) << 24 |
                (serviceData[11] & 0xff) << 16 |
                (serviceData[12] & 0xff) << 8 |
                (serviceData[13] & 0xff);//4 bytes

        return !temperatureKnown;
    }

    public boolean updateURL(byte serviceData[]) {

        // Captured first so the method returns true only when the first valid URL is stored.
        boolean initialURL = (url == null);

        urlTxPower = serviceData[1];

        String newURL = "";

        // Byte 2 selects the scheme prefix; any other value rejects the frame and leaves url
        // unchanged.
        switch (serviceData[2]) {
            case 0x00:
                newURL = "http://www.";
                break;
            case 0x01:
                newURL = "https://www.";
                break;
            case 0x02:
                newURL = "http://";
                break;
            case 0x03:
                newURL = "https://";
                break;
            default:
                return false;
        }

        for (int ix = 3; ix != serviceData.length; ix++) {
            switch (serviceData[ix]) {
                case 0x00:
                    newURL = newURL + ".com/";
                    break;
                case 0x01:
                    newURL = newURL + ".org/";
                    break;
                case 0x02:
                    newURL = newURL + ".edu/";
                    break;
                case 0x03:
                    newURL = newURL + ".net/";
                    break;
                case 0x04:
                    newURL = newURL + ".info/";
                    break;
                case 0x05:
                    newURL = newURL + ".biz/";
                    break;
                case 0x06:
                    newURL = newURL + ".gov/";
                    break;
                case 0x07:
                    newURL = newURL + ".com";
                    break;
                case 0x08:
                    newURL = newURL + ".org";
                    break;
                case 0x09:
                    newURL = newURL + ".edu";
                    break;
                case 0x0a:
                    newURL = newURL + ".net";
                    break;
                case 0x0b:
                    newURL = newURL + ".info";
                    break;
                case 0x0c:
                    newURL = newURL + ".biz";
                    break;
                case 0x0d:
                    newURL = newURL + ".gov";
                    break;
                default:
                    if (serviceData[ix] > 0x20 && serviceData[ix] < 0x7f) {
                        newURL = newURL + ((char) serviceData[ix]);
                        break;
                    }
                    // Any other byte, including space and negative values, rejects the whole
                    // frame; url is assigned only after every byte decodes, so the previous URL is
                    // kept.
                    return false;
            }
        }

        url = newURL;

        return initialURL;
    }
}
