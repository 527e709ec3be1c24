/*
 * Reads the sticky battery-changed broadcast on each call to report charge percentage and charging
 * status. It also keeps two static readiness flags that callers set separately and query together.
 * The constructor only clears those flags, and the lazy instance creation in both battery methods
 * has no other effect.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryState {
    private static BatteryState instance;
    private static boolean firstReady, secondReady;

    private BatteryState() {
        // default state
        firstReady = false;
        secondReady = false;
    }

    public static int getBatteryLevel(Context context) {
        if (instance == null) {
            instance = new BatteryState();
        }

        // Passing a null receiver only returns the last sticky broadcast, without registering
        // anything.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a broadcast the level is reported as 100.
        if (batteryIntent == null) return 100;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (scale == 0) return 0;

        // For example, level 37 and scale 50 give 0.74 * 100 = 74; the cast truncates toward zero.
        return (int) (((float) level / scale) * 100.0f);
    }

    /** True when the device is plugged in and the battery is not reported as discharging. */
    public static boolean isCharging(Context context) {
        if (instance == null) {
            instance = new BatteryState();
        }

        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return true;

        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int status  = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A missing plugged extra reads -1 and counts as plugged.
        return (plugged != 0) && (status != BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    public static void setFirstReady() {
        firstReady = true;
    }

    public static void setSecondReady() {
        secondReady = true;
    }

    /**
     * Both setters must have run since the last reset for this to be true.
     */
    public static boolean isBothReady() {
        return (firstReady && secondReady);
    }

    public static void reset() {
        firstReady = false;
        secondReady = false;
    }
}
