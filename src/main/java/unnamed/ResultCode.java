/*
 * The single constant keeps one message: withMessage() replaces it for every user of FAILURE, and
 * report() shows it as a long warning toast.
 */
package unnamed;

import android.widget.Toast;

import su.norlarel.wizardprog.WPA9n;

/**
 * Outcome of a start step; report() tells the user its message.
 */
public enum ResultCode {
    FAILURE;

    private String message = "";

    public ResultCode withMessage(String message) {
        this.message = message;
        return this;
    }

    public void report() {
        ToastHelper.showWarning(WPA9n.getContext(), message, Toast.LENGTH_LONG);
    }
}
