/*
 * Value object for one device-list row. All fields are final and set once, so one instance can
 * appear in both the recent and the favourite lists without copying.
 */
package unnamed;

/**
 * Immutable row of the recent and favourite device lists: device id, device name (with suffix)
 * and manufacturer short name.
 */
public class HistoryItem {
    private final int id;
    private final String deviceName;
    private final String mfcName;

    public HistoryItem(int id, String deviceName, String mfcName) {
        this.id = id;
        this.deviceName = deviceName;
        this.mfcName = mfcName;
    }

    public int getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMfcName() {
        return mfcName;
    }
}
