/*
 * Robolectric tests of the main list's start-up: the tab set, the vendor count on the ALL tab, the
 * foreground service notification, the session log file, moving from a category to a vendor's
 * chips and back, and the fatal dialog after storage permission is denied. The dialogTitle and
 * tabList helpers are package-visible and are also used by MainListJobsTest.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.CheckLevels;
import unnamed.ServiceNotification;

public class MainListStartTest extends AppTest {

    /**
     * Reads the app's own title view inside the dialog, not AlertDialog's built-in title.
     */
    static String dialogTitle(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.v00_txt_dialog_title)).getText().toString();
    }

    static ListView tabList(WPAMainList a, CheckLevels.SelectionMode mode) {
        // Finds the tab's content by the mode's content id, then the list inside it, so every tab
        // is searched the same way.
        return (ListView) a.findViewById(mode.getContentId()).findViewById(R.id.v00_lst_database_view);
    }

    @Test
    public void appStartsAndShowsTheChipList() {
        ActivityController<WPAMainList> c = AppHost.launch(true);
        TabHost tabs = (TabHost) c.get().findViewById(R.id.v00_tabhost);
        // One tab must exist for every SelectionMode value.
        assertEquals(CheckLevels.SelectionMode.values().length, tabs.getTabWidget().getTabCount());
        ListView vendors = tabList(c.get(), CheckLevels.SelectionMode.ALL);
        assertEquals(11, vendors.getAdapter().getCount());
        // the service is in the foreground with its status notification, the session log is open
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(ServiceNotification.SERVICE_STATUS_HOLDER.getId()));
        assertTrue(new File(WPA9n.getStorage().getWorkDir(), "log_mobile.txt").length() > 0);
    }

    @Test
    public void categoryThenVendorShowsThatVendorsChips() {
        WPAMainList a = AppHost.launch(true).get();
        TabHost tabs = (TabHost) a.findViewById(R.id.v00_tabhost);
        // Selecting by ordinal relies on the tabs being added in the enum's order.
        tabs.setCurrentTab(CheckLevels.SelectionMode.MCU.ordinal());
        ListView list = tabList(a, CheckLevels.SelectionMode.MCU);
        AppHost.idle();
        assertEquals(5, list.getAdapter().getCount());
        // Stays -1 if no row is Microchip; when names repeat, the last matching row is kept.
        int microchip = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(i);
            if ("Microchip".equals(row.getString(row.getColumnIndex("yy")))) microchip = i;
        }
        list.performItemClick(null, microchip, list.getAdapter().getItemId(microchip));
        AppHost.idle();
        android.database.Cursor chip = (android.database.Cursor) list.getAdapter().getItem(0);
        // The Microchip click turns the same list into 9 chips, with PIC16F628A first.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("PIC16F628A", chip.getString(chip.getColumnIndex("dd")));
        // Back restores the 5 vendors of the MCU category in the same list.
        a.onBackPressed();
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void deniedStoragePermissionEndsInTheFatalDialog() {
        // With false passed to launch, start-up must end in the no-permission dialog instead of
        // the chip list.
        ActivityController<WPAMainList> c = AppHost.launch(false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.dlg_w_no_permit_title), dialogTitle(d));
    }
}
