/*
 * An Activity subclass with no members, keeping all default Activity behavior.
 */
package su.norlarel.wizardprog;

import android.app.Activity;

public class DebugDialogs extends Activity {
}
