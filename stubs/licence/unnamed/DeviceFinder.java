/*
 * Stand-in for the licence-checking library (not available here): the checker's policy.
 */
package unnamed;

import android.content.Context;

public class DeviceFinder {
    public DeviceFinder(Context context, DeviceFilter obfuscator) {
    }
}
