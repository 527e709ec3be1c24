/*
 * Stand-in for the licence-checking library (not available here): the checker. Its check always
 * refuses: every registered listener is told the licence is not granted.
 */
package unnamed;

import android.content.Context;

public class UsbConnector {
    /** The refusal code reported to the listener. */
    public static final int NOT_LICENSED = 0x123;

    public UsbConnector(Context context, DeviceFinder policy, String key) {
    }

    public void register(StateListener listener) {
        listener.onDeactivate(NOT_LICENSED);
    }

    public void stop() {
    }
}
