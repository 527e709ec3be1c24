/*
 * Ties each activity's lifetime to its WPA9n registration: registration happens in onCreate, and
 * onDestroy or cleanup run the subclass release hook and then unregister. Both exit paths call
 * release() before removeListener, so subclass state is freed while the activity is still
 * registered. The class also serves as its own ContextProvider.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import su.norlarel.wizardprog.WPA9n;

/**
 * Base of WPAMainList, WPAHexView, WPAOperation and WPADeviceConsole. While it exists the activity
 * is registered with WPA9n, which shows its USB event dialogs on the last registered activity.
 * Subclasses free their own state in release().
 */
public abstract class BaseActivity extends Activity implements ContextProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers after super.onCreate, so the activity is fully created before WPA9n can use
        // it.
        WPA9n.addListener(this);
    }

    /**
     * Runs release() and unregisters. release() may already have run through cleanup().
     */
    @Override
    protected void onDestroy() {
        // release() runs before unregistering and before super.onDestroy, while the activity's
        // resources are still usable.
        release();
        WPA9n.removeListener(this);
        super.onDestroy();
    }

    /**
     * Release hook, a no-op here. It runs from cleanup() and from onDestroy(), so it can run
     * twice and must tolerate that.
     */
    public void release() {
    }

    /**
     * Used before finish() when the drawer reopens the activity class already on screen.
     */
    public void cleanup() {
        // Does the release and unregistration now, without waiting for onDestroy, which will call
        // release() again later.
        release();
        WPA9n.removeListener(this);
    }

    @Override
    public Context getContext() {
        // The activity itself is the Context handed to ContextProvider users.
        return this;
    }
}
