/*
 * Keeps the show-over-lock-screen setting in memory and sets or clears the window flag on each
 * activity that calls apply.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

import su.norlarel.wizardprog.WPAPrefs;

/**
 * The lock-screen setting: while it is on, the app's screens show over the lock screen.
 */
public final class LockscreenMode {
    /**
     * Null until set or first read, so the stored setting is read at most once per process. Later
     * calls to setEnabled affect only later apply calls.
     */
    private static Boolean enabled;

    private LockscreenMode() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Applies the setting to an activity's window; the first call reads it from the settings. */
    public static void apply(Activity activity) {
        if (enabled == null) enabled = WPAPrefs.isLockscreenOn(activity);
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }
}
