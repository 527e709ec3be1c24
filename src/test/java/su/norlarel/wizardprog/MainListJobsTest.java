/*
 * Robolectric tests that drive the main list activity the way a user would, then check what it
 * shows and stores. The areas covered are the search box, a vendor's chip list, the chip context
 * menu, the left drawer's shortlist and history, the right drawer's tool menu, the exit dialogs,
 * the database and edition notices, and cursor closing. Each test launches a fresh activity with
 * AppHost.launch(true), acts on its views, and calls AppHost.idle() so posted work has run before
 * any assertion. The helpers here find rows by cursor value, open a vendor from the ALL tab and
 * fake a context menu choice, while dialogTitle and tabList come from MainListStartTest.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.norlarel.wizardprog.MainListStartTest.dialogTitle;
import static su.norlarel.wizardprog.MainListStartTest.tabList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import su.norlarel.wp.widgets.TSearchView;
import unnamed.CheckLevels;
import unnamed.FavoritesList;

public class MainListJobsTest extends AppTest {

    /**
     * Takes the action view of the search item from the options menu Robolectric recorded for the
     * activity; the cast fails if that view is not a TSearchView.
     */
    private static TSearchView searchView(WPAMainList a) {
        return (TSearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Scans adapter positions in order and casts each item to Cursor, so the adapter must be
     * cursor-backed. The first match wins when values repeat, and a null cell never matches
     * because equals is called on the value.
     */
    private static int rowOf(ListView list, String column, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (value.equals(row.getString(row.getColumnIndex(column)))) return i;
        }
        // A missing value fails the test here, carrying the sought value, instead of returning a
        // position callers would click blindly.
        throw new AssertionError(value);
    }

    /** Opens the ALL tab's vendor row and returns the list, now showing that vendor's chips. */
    private static ListView openVendor(WPAMainList a, String vendor) {
        ListView list = tabList(a, CheckLevels.SelectionMode.ALL);
        int row = rowOf(list, "yy", vendor);
        // Passes the adapter's item id for that position, as a real tap would, with no row view.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        // Lets the click's posted work finish, so the caller reads the list only after its
        // contents have changed.
        AppHost.idle();
        return list;
    }

    /** Chooses an item of the device row's context menu, as the user does after a long press. */
    private static void contextItem(WPAMainList a, ListView list, int row, final int item) {
        // A fixed 720 by 1280 measure and layout makes the list create its row views; without it
        // getChildAt below finds no child.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Child indexes count from the first visible position, so a row scrolled off screen gives
        // a null target.
        final View target = list.getChildAt(row - list.getFirstVisiblePosition());
        // Builds the same menu info a long press on that row would attach.
        final ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(target, row, list.getAdapter().getItemId(row));
        // The subclass supplies that info and a group id of 1, which a plain RoboMenuItem built
        // from just an id does not carry.
        MenuItem mi = new RoboMenuItem(item) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
            @Override public int getGroupId() { return 1; }
        };
        a.onContextItemSelected(mi);
        AppHost.idle();
    }

    /**
     * Reads the text inside the custom toast layout rather than a plain toast message, and fails
     * if no toast has been shown.
     */
    static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.v99_txt_toast_info))
                .getText().toString();
    }

    @Test
    public void searchFiltersTheTabAndClosingRestoresIt() {
        WPAMainList a = AppHost.launch(true).get();
        ListView all = tabList(a, CheckLevels.SelectionMode.ALL);
        // Passing false for submit shows that filtering follows the typed text alone.
        searchView(a).setQuery("PIC", false);
        AppHost.idle();
        assertEquals(1, all.getAdapter().getCount());
        View header = (View) all.getParent();
        // The header is the list's parent, and its two labels are joined with one space before the
        // comparison.
        assertEquals("Selection> \"PIC\"", ((TextView) header.findViewById(R.id.v00_txt_filtered)).getText() + " "
                + ((TextView) header.findViewById(R.id.v00_txt_selection)).getText());
        searchView(a).setQuery("NO-SUCH-CHIP", false);
        AppHost.idle();
        assertEquals(0, all.getAdapter().getCount());
        // With no rows, the list's empty view must be visible and show the list-empty string.
        assertEquals(View.VISIBLE, all.getEmptyView().getVisibility());
        assertEquals(a.getString(R.string.a00_list_empty), ((TextView) all.getEmptyView()).getText().toString());
        searchView(a).setIconified(true);
        AppHost.idle();
        // Closing the search restores all 11 vendors, the same count the start test sees before
        // any filtering.
        assertEquals(11, all.getAdapter().getCount());
    }

    @Test
    public void holdPutsTheChipInTheShortlistDrawer() {
        WPAMainList a = AppHost.launch(true).get();
        ListView chips = openVendor(a, "Atmel");
        // Context item 102 on the AT28C64 row adds it to the shortlist.
        contextItem(a, chips, rowOf(chips, "dd", "AT28C64"), 102);
        assertEquals(a.getString(R.string.toast_shortlist_add_device), latestToast());
        ListView shortlist = (ListView) a.findViewById(R.id.v99_lst_drw_l_01_list);
        assertEquals(1, shortlist.getAdapter().getCount());
        // Checks the stored favorites through FavoritesList.load, so the entry is persisted and
        // not only shown in the drawer.
        assertTrue(FavoritesList.load().contains(3));
    }

    @Test
    public void manufacturerInfoShowsTheVendor() {
        WPAMainList a = AppHost.launch(true).get();
        ListView chips = openVendor(a, "Winbond");
        // Context item 201 on the first Winbond chip opens the maker's information dialog.
        contextItem(a, chips, 0, 201);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Winbond", dialogTitle(d));
        String body = ((TextView) d.findViewById(R.id.v00_txt_dialog_sign)).getText().toString();
        assertTrue(body, body.contains("Winbond Electronics") && body.contains(a.getString(R.string.desc3)));
    }

    @Test
    public void cleanButtonEmptiesHistoryOnlyWhenConfirmed() {
        WPAMainList a = AppHost.launch(true).get();
        ListView chips = openVendor(a, "Atmel");
        contextItem(a, chips, 0, 102);
        ListView shortlist = (ListView) a.findViewById(R.id.v99_lst_drw_l_01_list);
        View clean = a.findViewById(R.id.v99_imb_drw_l_clean_01_section);
        clean.performClick();
        AppHost.idle();
        // Cancelling first proves the clean button asks for confirmation, because the one entry
        // must still be there afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(1, shortlist.getAdapter().getCount());
        clean.performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, shortlist.getAdapter().getCount());
    }

    @Test
    public void rightMenuOpensEachTool() {
        WPAMainList a = AppHost.launch(true).get();
        ListView menu = (ListView) a.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        Class<?>[] screens = {WPALogViewer.class, WPATest25.class, WPASelfTest.class, WPAPrefs.class, WPAHelp.class};
        // Tool screens sit at menu positions 1 to 5 in the array's order, so position i + 1 opens
        // screens[i].
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i + 1, menu.getAdapter().getItemId(i + 1));
            AppHost.idle();
            Intent started = shadowOf(a).getNextStartedActivity();
            // Earlier starts, such as the help page opened at launch, stay queued, so this loop
            // drops intents until it reaches the expected screen.
            while (started != null && !screens[i].getName().equals(started.getComponent().getClassName())) {
                started = shadowOf(a).getNextStartedActivity();
            }
            assertNotNull(screens[i].getName(), started);
            // Setting up each started screen from its own intent shows it can open with what the
            // menu sent.
            org.robolectric.Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }

    @Test
    public void exitAsksAboutTheServiceThenQuits() {
        ActivityController<WPAMainList> c = AppHost.launch(true);
        c.get().onBackPressed();
        // The first back press does not finish the activity; only the second leads on to the
        // dialogs.
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        AppHost.idle();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.dlg_service_reminder_title), dialogTitle(reminder));
        // Declining the service reminder switches the reminder preference off and moves on to the
        // quit dialog.
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(WPAPrefs.isReminderOn(c.get()));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.dlg_quit_title), dialogTitle(quit));
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void newDatabaseVersionIsNoticedOnce() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Storing version 1 before the helper opens makes checkAndResetVersion report a changed
        // database.
        unnamed.AppPrefs.setDbVersion(1);
        su.norlarel.wp.database.DeviceDatabaseHelper db = new su.norlarel.wp.database.DeviceDatabaseHelper(app);
        db.ensureDatabase();
        db.openDatabase();
        assertTrue(db.checkAndResetVersion());
        db.close();
        ActivityController<WPAMainList> c = AppHost.launch(true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The launch that follows shows a dialog with the notice content view, and the noted flag
        // is still false afterwards.
        assertNotNull(d.findViewById(R.id.v107_txt_content));
        assertFalse(unnamed.AppPrefs.isDbUpdateNoted());
    }

    @Test
    public void editionNoticeOpensOnceThenToastsOnLaterResumes() {
        ActivityController<WPAMainList> c = AppHost.launch(true);
        Intent help = shadowOf(c.get()).getNextStartedActivity();
        // Assumes launch started WPAHelp; if not, the loop reaches a null intent and throws.
        while (!WPAHelp.class.getName().equals(help.getComponent().getClassName())) {
            help = shadowOf(c.get()).getNextStartedActivity();
        }
        assertEquals("wpea", help.getStringExtra("wpea"));
        WPAHelp page = org.robolectric.Robolectric.buildActivity(WPAHelp.class, help).setup().get();
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.v06_web_help_content)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("enotice.html"));
        // Two pause and resume cycles after the first launch must end in the edition toast instead
        // of another help page.
        c.pause().resume();
        c.pause().resume();
        AppHost.idle();
        // Html.fromHtml(...).toString() strips the string resource's markup, so it matches the
        // plain text shown in the toast.
        assertEquals(android.text.Html.fromHtml(c.get().getString(R.string.a00_expert_information)).toString(), latestToast());
    }

    @Test
    public void shortlistEntryOpensTheChip() {
        WPAMainList a = AppHost.launch(true).get();
        ListView chips = openVendor(a, "Atmel");
        contextItem(a, chips, rowOf(chips, "dd", "AT24C02"), 102);
        ListView shortlist = (ListView) a.findViewById(R.id.v99_lst_drw_l_01_list);
        shortlist.performItemClick(null, 0, shortlist.getAdapter().getItemId(0));
        Intent started = shadowOf(a).getNextStartedActivity();
        while (started != null && !WPADeviceConsole.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(started);
        // Opening a shortlist entry sets the chip name held by ByteReader and records the chip in
        // the history list.
        assertEquals("AT24C02", unnamed.ByteReader.getChipName());
        ListView history = (ListView) a.findViewById(R.id.v99_lst_drw_l_02_list);
        assertEquals(1, history.getAdapter().getCount());
    }

    @Test
    public void touchingATabAfterAMissingCategorySelectsThatTab() {
        // Reads the helper's private databasePath by reflection so the test can edit the same file
        // before launch.
        String path = org.robolectric.util.ReflectionHelpers.getField(WPA9n.getDbHelper(), "databasePath");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        // Removes every device whose cc column equals the GAL ordinal, leaving that category
        // empty.
        db.execSQL("DELETE FROM devices WHERE cc = ?", new Object[] {CheckLevels.SelectionMode.GAL.ordinal()});
        db.close();
        WPAMainList a = AppHost.launch(true).get();
        android.widget.TabHost tabs = (android.widget.TabHost) a.findViewById(R.id.v00_tabhost);
        View ram = tabs.getTabWidget().getChildAt(tabs.getTabWidget().getTabCount() - 1);
        // A bare ACTION_DOWN at the origin is the touch sent to the last tab's widget, which this
        // test expects to be the RAM tab.
        ram.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        assertEquals(CheckLevels.SelectionMode.RAM.name(), tabs.getCurrentTabTag());
    }

    @Test
    public void backThenAnotherVendorClosesTheLastVendorsChips() {
        WPAMainList a = AppHost.launch(true).get();
        Cursor atmel = ((android.widget.CursorAdapter) openVendor(a, "Atmel").getAdapter()).getCursor();
        a.onBackPressed();
        openVendor(a, "Winbond");
        // Opening a second vendor after going back must close the first vendor's chip cursor.
        assertTrue(atmel.isClosed());
        a.onBackPressed();
        searchView(a).setQuery("PIC", false);
        AppHost.idle();
        ListView all = tabList(a, CheckLevels.SelectionMode.ALL);
        all.performItemClick(null, 0, all.getAdapter().getItemId(0));
        // Keeps the cursor behind the filtered "PIC" chip list, so it can be checked once the same
        // row is opened again.
        Cursor pics = ((android.widget.CursorAdapter) all.getAdapter()).getCursor();
        a.onBackPressed();
        all.performItemClick(null, 0, all.getAdapter().getItemId(0));
        assertTrue(pics.isClosed());
    }
}
