package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of one Eddystone beacon: 10-byte namespace, 6-byte instance id, and an optional RSSI that
 * falls back to the locator's value.
 */
public class EddystoneModel implements JSONLoadable {
    private final LocatorModel locator;

    public EddystoneModel(LocatorModel locator) {
        this.locator = locator;
    }

    public LocatorModel getLocator() { return locator; }

    // fields from the JSON data:

    private byte[] namespace = new byte[10];
    public byte[] getNamespace() { return namespace; }

    private byte[] beaconID = new byte[6];
    public byte[] getBeaconID() { return beaconID; }

    /**
     * MIN_VALUE marks "not set in the JSON", so the getter falls back to the locator.
     */
    private int eddystoneRSSI = Integer.MIN_VALUE;
    public int getEddystoneRSSI() {
        if (eddystoneRSSI == Integer.MIN_VALUE) {
            return locator.getFallbackRssi();
        }
        else {
            return eddystoneRSSI;
        }
    }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "namespace":
            // The namespace is always 10 bytes; longer hex is cut off and shorter hex leaves
            // trailing zero bytes.
            this.namespace = hexStringToByteArray(value.getString(key), 10);
            break;
        case "instance":
            this.beaconID = hexStringToByteArray(value.getString(key), 6);
            break;
        case "rssi":
            this.eddystoneRSSI = value.getInt(key);
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }

    // utility for hexStringToByteArray

    private static byte[] hexStringToByteArray(String hexString, int byteCount)
    {
        /// Converts a string to a byte array. The values of the string are assumed to be HEX values. Stops reading hexString when byteCount bytes are read
        /// If hexString is not long enough, the remaining bytes stay zero

        int inputLength = hexString.length();
        // Two hex digits per byte; for example byteCount 6 reads at most 12 characters.
        int maxInputLength = byteCount*2;
        int endIndex = inputLength < maxInputLength ? hexString.length() : maxInputLength;
        byte data[] = new byte[byteCount];
        // Reads in pairs, so an odd-length input reads charAt(i+1) one past its end and throws. A
        // non-hex digit yields -1 from Character.digit and corrupts that byte.
        for (int i = 0; i < endIndex; i += 2) {
            data[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
