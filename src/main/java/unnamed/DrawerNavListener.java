package unnamed;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;

import su.norlarel.wizardprog.WPA9n;

/**
 * Common drawer item listener for navigation drawers
 *
 */
public class DrawerNavListener implements AdapterView.OnItemClickListener {
    /** Activity context */
    private Context context;
    /** Application's activity class reference */
    private Class<? extends BaseActivity> activityClass;
    /** The drawer that uses current listener */
    private DrawerLayout drawer;
    
    /**
     * Constructor. Reference to the drawer layout is stored
     * @param c Activity context
     */
    public DrawerNavListener(Context c, DrawerLayout drawer, Class<? extends BaseActivity> activityClass) {
        this.context = c;
        this.drawer = drawer;
        this.activityClass = activityClass;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // HistoryAdapter reports the stored device id as the item id, not the position. It is
        // narrowed back to int here.
        int mfcId = (int) ((HistoryAdapter)parent.getAdapter()).getItemId(position);
        // If already in the target activity, finish it before opening the
        // selected device, then close the drawer
        if (context.getClass() == this.activityClass) {
            // cleanup() runs before finish(), and both run before the new device is opened.
            this.activityClass.cast(context).cleanup();
            this.activityClass.cast(context).finish();
        }
        WPA9n.launchActivity(context, mfcId);
        drawer.closeDrawers();
    }
}
