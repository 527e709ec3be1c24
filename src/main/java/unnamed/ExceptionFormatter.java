/*
 * A single enum instance is shared by CodedException and by callers that only log. Formatting is
 * plain string building, and report writes a warning under the tag "ef".
 */
package unnamed;

import android.util.Log;

/**
 * The one service that turns an error code into message text and reports codes to the log.
 */
public enum ExceptionFormatter {
    INSTANCE;

    private static final String TAG = "ef";

    public String formatCode(int code) {
        return "Error #" + code;
    }

    public String formatCodeWithInfo(int code, String info) {
        return formatCode(code) + ": " + info;
    }

    /**
     * Reports a code to the system log without throwing.
     */
    public void report(int code) {
        Log.w(TAG, formatCode(code));
    }
}
