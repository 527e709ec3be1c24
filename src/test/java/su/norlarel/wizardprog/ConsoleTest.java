/*
 * Opens chips in the device console by clicking the main list's ALL tab, first the vendor row and
 * then the chip row. The tests check what the console shows and how its options and dialogs change
 * the app's shared state. openChip, click and text are also used by the other test classes. Each
 * console is built from the intent the main list started, because Robolectric records started
 * activities rather than running them.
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
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.CheckLevels;
import unnamed.FavoritesList;

public class ConsoleTest extends AppTest {

    /** Opens the chip from the ALL tab as the user does: vendor row, then chip row. */
    static ActivityController<WPADeviceConsole> openChip(String vendor, String chip) {
        // "yy" and "dd" are the cursor columns matched against the vendor and the chip name.
        WPAMainList a = AppHost.launch(true).get();
        ListView list = tabList(a, CheckLevels.SelectionMode.ALL);
        click(list, "yy", vendor);
        click(list, "dd", chip);
        Intent started = shadowOf(a).getNextStartedActivity();
        // Intents started before the console's, for instance by the vendor click, are dropped. The
        // console's intent must be in the queue.
        while (!WPADeviceConsole.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(a).getNextStartedActivity();
        }
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // work they posted.
        ActivityController<WPADeviceConsole> c = Robolectric.buildActivity(WPADeviceConsole.class, started).setup();
        AppHost.idle();
        return c;
    }

    static void click(ListView list, String column, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // Each row is a cursor. The first row whose column equals the value is clicked with no
            // view, and idle() runs the work that click posts.
            if (value.equals(row.getString(row.getColumnIndex(column)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        // When no row matches, the test fails with the missing value as its message.
        throw new AssertionError(value);
    }

    static String text(android.app.Activity a, int id) {
        // The view must exist and be a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void chipOpensWithItsSummary() {
        WPADeviceConsole c = openChip("Microchip", "PIC16F628A").get();
        assertEquals("PIC16F628A", text(c, R.id.w01_txt_devname));
        assertTrue(text(c, R.id.v01_txt_mfcname).startsWith("Microchip"));
        // The first bank is counted in words, the second in bytes.
        assertTrue(text(c, R.id.v01_txt_mem01_size).contains("words"));
        assertTrue(text(c, R.id.v01_txt_mem02_size).contains("bytes"));
        // erased buffers give the checksums of all-blank banks
        assertFalse(text(c, R.id.v01_txt_checksum01).isEmpty());
        // This chip has only two memory banks, so the third bank's row stays GONE.
        assertEquals(View.GONE, c.findViewById(R.id.tr01_mem03_values).getVisibility());
    }

    @Test
    public void icspConnectionAndPlacementPicture() {
        WPADeviceConsole c = openChip("Microchip", "PIC16F628A").get();
        // the 18-pin chip's ZIF placement picture, on the button and in the placement dialog
        android.widget.ImageView placement = (android.widget.ImageView) c.findViewById(R.id.v01_imb_placement);
        // Pictures are compared by the drawable resource they were created from, both on the
        // button and in the dialog the button opens.
        assertEquals(R.drawable.plc12, shadowOf(placement.getDrawable()).getCreatedFromResId());
        c.doShowPlacement(placement);
        android.widget.ImageView picture = (android.widget.ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.v00_img_dialog_picture);
        assertEquals(R.drawable.plc12, shadowOf(picture.getDrawable()).getCreatedFromResId());
        RadioButton icsp = (RadioButton) c.findViewById(R.id.v01_rbt_icsp);
        assertEquals(View.VISIBLE, icsp.getVisibility());
        // Choosing ICSP reveals the ICSP voltage box and switches the placement dialog to the ICSP
        // title.
        icsp.performClick();
        assertTrue(c.isIcspSelected());
        assertEquals(View.VISIBLE, c.findViewById(R.id.v01_chb_icsp_voltage).getVisibility());
        c.doShowPlacement(c.findViewById(R.id.v01_imb_placement));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogTitle(d).startsWith(c.getString(R.string.label_place_icsp)));
    }

    @Test
    public void limitedRangeAcceptsAValidEndAndRejectsAnInvertedOne() {
        WPADeviceConsole c = openChip("Atmel", "AT28C64").get();
        ((RadioButton) c.findViewById(R.id.v01_rbt_set_range_limit)).performClick();
        EditText start = (EditText) c.findViewById(R.id.w01_edt_range_start);
        EditText end = (EditText) c.findViewById(R.id.w01_edt_range_end);
        // Selecting the limit radio enables the end field and sets the LIMIT_RANGE binder.
        assertTrue(end.isEnabled());
        assertTrue(CheckLevels.ControlBinder.LIMIT_RANGE.isSet());
        end.performClick();
        AppHost.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.v101_edt_hexedit_input)).setText("FFF");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The accepted end is shown padded to eight hex digits, so FFF becomes 00000FFF.
        assertEquals("00000FFF", end.getText().toString());
        // with feature 1 the start is editable too; a start above the end is refused
        {
            start.performClick();
            AppHost.idle();
            AlertDialog s = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) s.findViewById(R.id.v101_edt_hexedit_input)).setText("1FFF");
            s.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // 1FFF lies above the end FFF, so the dialog stays open and its error line shows.
            assertEquals(View.VISIBLE, s.findViewById(R.id.v101_txt_hexedit_error).getVisibility());
        }
    }

    @Test
    public void checksumButtonShowsTheSum() {
        WPADeviceConsole c = openChip("Microchip", "PIC16F628A").get();
        // The activity is given window focus first, as on a device, before the popup is asked for.
        c.onWindowFocusChanged(true);
        c.doSumChecksums(c.findViewById(R.id.v01_btn_checksum03));
        PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String sum = ((TextView) p.getContentView().findViewById(R.id.v99_txt_popup_closable_content)).getText().toString();
        long total = unnamed.ImageBuffers.checksums[0] + unnamed.ImageBuffers.checksums[1];
        // The popup must show the sum of both banks' checksums in parentheses. For example, banks
        // summing to 100 and 28 give "(128)".
        assertTrue(sum, sum.contains("(" + total + ")"));
    }

    @Test
    public void pinTogglesTheFavouriteAndBackLeaves() {
        ActivityController<WPADeviceConsole> c = openChip("Atmel", "AT28C64");
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_pinup));
        // 3 is this chip's device id, and each press of the pin item flips its place in the saved
        // favourites.
        assertTrue(FavoritesList.load().contains(3));
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_pinup));
        assertFalse(FavoritesList.load().contains(3));
        c.get().onBackPressed();
        // Back finishes the console.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void featureBitsChooseTheOptions() {
        ActivityController<WPADeviceConsole> first = openChip("Winbond", "W25Q32");
        WPADeviceConsole flash = first.get();
        android.widget.CheckBox erase = (android.widget.CheckBox) flash.findViewById(R.id.v01_chb_set_erase);
        // The erase box is offered and checked by default.
        assertTrue(erase.isEnabled() && erase.isChecked());
        flash.findViewById(R.id.v01_chb_unlock_before).performClick();
        assertTrue(unnamed.CheckLevels.ControlBinder.UNLOCK_BEFORE.isSet());
        // Unlocking before is offered, but locking after is not.
        assertEquals(View.GONE, flash.findViewById(R.id.v01_chb_lock_after).getVisibility());
        // The first console is torn down before the next chips are opened.
        first.pause().stop().destroy();
        // the 29-series lock panels take only their own switches: their chips offer neither box
        assertEquals(View.GONE, openChip("AMD", "Am29F040B").get().findViewById(R.id.v01_chb_lock_after).getVisibility());
        ActivityController<WPADeviceConsole> second = openChip("Atmel", "AT28C64");
        WPADeviceConsole eeprom = second.get();
        // This chip cannot be erased as a separate step and offers no unlock.
        assertFalse(eeprom.findViewById(R.id.v01_chb_set_erase).isEnabled());
        assertEquals(View.GONE, eeprom.findViewById(R.id.v01_chb_unlock_before).getVisibility());
        assertTrue(text(eeprom, R.id.v01_txt_mem01_size).contains("bytes"));
        second.pause().stop().destroy();
        WPADeviceConsole icspOnly = openChip("Microchip", "PIC18F46J50").get();
        // A chip that is programmed only over ICSP hides the ZIF choice and starts with ICSP
        // already selected.
        assertEquals(View.GONE, icspOnly.findViewById(R.id.v01_rbt_zif).getVisibility());
        assertTrue(icspOnly.isIcspSelected());
    }

    @Test
    public void afterARecordedCrashTheConsoleClosesAtOnce() {
        unnamed.AppPrefs.setLastCrash(true);
        // Only create() runs. With a crash recorded, the console finishes during onCreate, and
        // destroy() then ends it.
        ActivityController<WPADeviceConsole> c = Robolectric.buildActivity(WPADeviceConsole.class).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void cyclicRangeStartKeepsItsStartAfterTheAlignmentError() {
        WPADeviceConsole c = openChip("Atmel", "AT28C64").get();
        EditText start = (EditText) c.findViewById(R.id.w01_edt_range_start);
        // an end of 2E is not aligned to the period of 16
        unnamed.AddressRange range = new unnamed.AddressRange(0x2E, 32, true, 16);
        // The dialog edits the start field, checked against this range.
        new unnamed.HexEditDialog(c, "", start, range).show();
        AppHost.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.v101_edt_hexedit_input)).setText("10");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first OK meets the alignment error on the end, and the second OK must still take 10
        // as the start.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The field and the range agree: start 10, with the end left at 2E.
        assertEquals(range.format(unnamed.AddressRange.Marker.OPER_START), start.getText().toString());
        assertEquals(java.util.Arrays.asList(0x10, 0x2E), java.util.Arrays.asList(range.getStart(), range.getEnd()));
    }
}
