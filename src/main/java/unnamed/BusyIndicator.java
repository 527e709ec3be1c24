/*
 * Shows and hides a single indeterminate ProgressBar on top of an activity's content frame. The
 * spinner field doubles as the shown state: non-null exactly while a spinner was added and not yet
 * removed through hide. Calls are idempotent both ways, so show and hide may be repeated or called
 * out of pairing without adding a second spinner or failing.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Small spinning progress bar laid over the top end corner of the activity's content while it is
 * shown. Nothing is looked up before show(), so it can be built before setContentView.
 */
public final class BusyIndicator {

    private final Activity activity;
    /**
     * Null while hidden; also stays null when show found no content view.
     */
    private ProgressBar spinner;

    public BusyIndicator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the spinner once; further calls while shown change nothing.
     */
    public void show() {
        if (spinner != null) {
            return;
        }
        // Looked up at show time; when the content frame is missing the method returns with
        // spinner still null, so a later show can try again.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        // The content frame lays out children as a FrameLayout, so these params place the spinner
        // at the top end corner with its own size, over the existing content.
        content.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    /**
     * Removes the spinner; safe when it was never shown.
     */
    public void hide() {
        if (spinner == null) {
            return;
        }
        // The parent may already be gone if the view was removed elsewhere; the null check keeps
        // hide from failing then.
        ViewGroup parent = (ViewGroup) spinner.getParent();
        if (parent != null) {
            parent.removeView(spinner);
        }
        // Cleared in every case, so the next show creates a fresh spinner.
        spinner = null;
    }
}
