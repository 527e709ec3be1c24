/*
 * Displays the al11_test_logic layout in an activity whose window title is centered, with no
 * further behavior.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.wizardprog.mobile.R;

@SuppressWarnings("unused")
public class WPATestLogic extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView)getWindow().getDecorView().findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
        setContentView(R.layout.al11_test_logic);
    }
}
