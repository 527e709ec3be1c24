/*
 * Robolectric tests that run the programmer's tools and chip-family panels against the attached
 * programmer and check what the views and dialogs show. detect and selfTest open a screen from a
 * drawer menu, start its test and wait on its views. press, settle and toggle work on the
 * console's panels, where writes go through ProgrammerTest.runBehindGate and reads through the
 * panel buttons. readThenBack reads through the operation screen, then brings the console back to
 * see which warning it raises.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ProgrammerStandIn;
import unnamed.ByteReader;
import unnamed.CheckLevels;

/** The programmer's tools: the 25-series flash detect, the self test and the chip-family panels. */
public class ToolsTest extends AppTest {

    /** Opens the 25-series detect from the console's drawer and runs its test. */
    private static WPATest25 detect(WPADeviceConsole c) {
        ListView menu = (ListView) c.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        // Position 6 of the console drawer is the detect entry.
        menu.performItemClick(null, 6, menu.getAdapter().getItemId(6));
        AppHost.idle();
        WPATest25 t = Robolectric.buildActivity(WPATest25.class, HexEditorTest.next(c, WPATest25.class)).setup().get();
        AppHost.idle();
        t.findViewById(R.id.v05_btn_25_chip_test).performClick();
        // The detected list gets its adapter only when the test has finished, so a non-null
        // adapter marks the end.
        AppHost.waitFor(() -> ((Spinner) t.findViewById(R.id.v05_spn_list_detected)).getAdapter() != null);
        return t;
    }

    @Test
    public void detectFindsTheFlashInTheSocketAndOpensItInPlaceOfTheConsole() {
        WPADeviceConsole c = ProgrammerTest.console("Atmel", "AT28C64");
        // The JEDEC id is set before detect, so the test reads this value.
        ProgrammerStandIn.current().jedecId = 0x1640EF;
        WPATest25 t = detect(c);
        assertEquals("Winbond W25Q32-SOIC8", ((Spinner) t.findViewById(R.id.v05_spn_list_detected)).getSelectedItem());
        t.findViewById(R.id.v05_btn_25_chip_select).performClick();
        AppHost.idle();
        // Selecting finishes the console it was opened from, and a new console is started for the
        // chosen flash.
        assertTrue(c.isFinishing());
        HexEditorTest.next(t, WPADeviceConsole.class);
        // The new console's chip name, read through ByteReader, is the chosen flash.
        assertEquals("W25Q32", ByteReader.getChipName());
    }

    @Test
    public void detectWithAnUnknownIdOffersNothingToSelect() {
        WPADeviceConsole c = ProgrammerTest.console("Atmel", "AT28C64");
        ProgrammerStandIn.current().jedecId = 0x123456;
        WPATest25 t = detect(c);
        // An id with no match shows the unknown-device text and leaves nothing to select.
        assertEquals(t.getString(R.string.a05_unknown_device), ((TextView) t.findViewById(R.id.v05_txt_info_pane)).getText().toString());
        assertFalse(t.findViewById(R.id.v05_btn_25_chip_select).isEnabled());
    }

    /** Opens the self test from the main list's right menu and runs it to its outcome. */
    private static String selfTest() {
        WPAMainList a = ProgrammerTest.plugIn();
        ListView menu = (ListView) a.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        // Position 3 of the main list's menu is the self test.
        menu.performItemClick(null, 3, menu.getAdapter().getItemId(3));
        AppHost.idle();
        WPASelfTest t = Robolectric.buildActivity(WPASelfTest.class, HexEditorTest.next(a, WPASelfTest.class)).setup().get();
        AppHost.idle();
        t.findViewById(R.id.v03_btn_test).performClick();
        TextView output = (TextView) t.findViewById(R.id.v03_txt_test_output);
        String outcome = t.getString(R.string.tlog_test_outcome);
        // The helper waits first for the outcome line, then for the test button to be enabled
        // again, so the returned log is complete.
        AppHost.waitFor(() -> output.getText().toString().contains(outcome));
        AppHost.waitFor(() -> t.findViewById(R.id.v03_btn_test).isEnabled());
        return output.getText().toString();
    }

    @Test
    public void selfTestPassesEveryPinAndTheOverCurrentCases() {
        String log = selfTest();
        // A pass ends the log with label_successful in upper case and a newline.
        assertTrue(log, log.endsWith(RuntimeEnvironment.getApplication().getString(R.string.label_successful).toUpperCase() + "\n"));
    }

    @Test
    public void selfTestStopsAtAnOverCurrentPin() {
        // With ovcPin set, the run must end with the error outcome.
        ProgrammerStandIn.current().ovcPin = 5;
        String log = selfTest();
        String error = RuntimeEnvironment.getApplication().getString(R.string.tlog_outcome_error);
        assertTrue(log, log.endsWith(error + "\n"));
    }

    /** Waits until the console's operation has ended. */
    private static void settle(WPADeviceConsole c) {
        // The console clears operationTask to null when its run has ended.
        AppHost.waitFor(() -> ReflectionHelpers.getField(c, "operationTask") == null);
    }

    /** Presses a console panel button (reads are not behind the licence check) and waits. */
    private static void press(WPADeviceConsole c, int button) {
        c.findViewById(button).performClick();
        AppHost.idle();
        settle(c);
    }

    private static android.widget.ToggleButton toggle(WPADeviceConsole c, int id) {
        return (android.widget.ToggleButton) c.findViewById(id);
    }

    @Test
    public void sectorLocksWrittenAreKeptAcrossAReadBack() {
        WPADeviceConsole c = ProgrammerTest.console("AMD", "Am29F040B");
        // Toggles 2 and 5 are set and written. Then they are cleared, and the read must set
        // exactly those two again while leaving 0 clear.
        toggle(c, R.id.cfg_ssw2_02).setChecked(true);
        toggle(c, R.id.cfg_ssw5_02).setChecked(true);
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.WRITE_LOCK_02);
        toggle(c, R.id.cfg_ssw2_02).setChecked(false);
        toggle(c, R.id.cfg_ssw5_02).setChecked(false);
        press(c, R.id.cfg_btn_read_02);
        assertTrue(toggle(c, R.id.cfg_ssw2_02).isChecked());
        assertTrue(toggle(c, R.id.cfg_ssw5_02).isChecked());
        assertFalse(toggle(c, R.id.cfg_ssw0_02).isChecked());
    }

    @Test
    public void unlockFreesEverySectorAndWarnsWhenItTakesTooLong() {
        WPADeviceConsole c = ProgrammerTest.console("AMD", "Am29F040B");
        // Toggle 3 is written as locked, then unlocked, and the read must show it clear.
        toggle(c, R.id.cfg_ssw3_02).setChecked(true);
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.WRITE_LOCK_02);
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.UNLOCK_02);
        press(c, R.id.cfg_btn_read_02);
        assertFalse(toggle(c, R.id.cfg_ssw3_02).isChecked());

        // With unlockPulses at 120, the next unlock ends on the flash-unlock dialog.
        ProgrammerStandIn.current().unlockPulses = 120;
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.UNLOCK_02);
        assertTrue(ProgrammerTest.dialogText().startsWith(c.getString(R.string.dlg_flash_unlock_title)));
    }

    @Test
    public void lockWriteFromThePanelMeetsTheLicenceCheck() {
        WPADeviceConsole c = ProgrammerTest.console("AMD", "Am29F040B");
        // The panel's own write button meets the licence check and shows the retry-check dialog.
        c.findViewById(R.id.cfg_btn_write_02).performClick();
        AppHost.idle();
        assertTrue(ProgrammerTest.dialogText(), ProgrammerTest.dialogText().startsWith(c.getString(R.string.dlg_retry_chk_title)));
    }

    @Test
    public void writeProtectWrittenIsReadBack() {
        WPADeviceConsole c = ProgrammerTest.console("ST", "M93S46");
        ((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_enable_05)).setChecked(true);
        // The register address is entered as "1A" in the hex input dialog and confirmed with the
        // positive button.
        c.findViewById(R.id.cfg_regaddr_05).performClick();
        AppHost.idle();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.v101_edt_hexedit_input)).setText("1A");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.WRITE_LOCK_05);
        ((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_disable_05)).setChecked(true);
        // Disable is selected before the read, so enable and "1A" can only come back from the
        // chip.
        press(c, R.id.cfg_btn_read_05);
        assertTrue(((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_enable_05)).isChecked());
        assertEquals("1A", ((TextView) c.findViewById(R.id.cfg_regaddr_05)).getText().toString());

        ((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_disable_05)).setChecked(true);
        // A second write with disable selected must read back as disable, even though enable was
        // picked before the read.
        ProgrammerTest.runBehindGate(c, CheckLevels.OperationType.WRITE_LOCK_05);
        ((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_enable_05)).setChecked(true);
        press(c, R.id.cfg_btn_read_05);
        assertTrue(((android.widget.RadioButton) c.findViewById(R.id.cfg_protreg_disable_05)).isChecked());
    }

    @Test
    public void avrCalibrationIsReadFromTheChip() {
        WPADeviceConsole c = ProgrammerTest.console("Atmel", "ATmega8");
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The button is found by its text, and the first match is clicked.
        c.getWindow().getDecorView().findViewsWithText(found, "Read calibration", android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppHost.idle();
        settle(c);
        // The console shows the calibration bytes it reads from the chip.
        assertEquals("A1 A2 A3 A4", ((TextView) c.findViewById(R.id.c81_calibr_def)).getText().toString());
    }

    @Test
    public void picUserIdWrittenIsReadBackIntoThePanel() {
        WPADeviceConsole c = ProgrammerTest.console("Microchip", "PIC16F628A");
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        // The user IDs are given as little-endian pairs, so {1,0} is word 0001 and {4,0} is word
        // 0004.
        config.sendCommand(unnamed.ChipCommand.SET_PIC_ALL_USERID, new byte[] {1, 0, 2, 0, 3, 0, 4, 0});
        assertTrue(ProgrammerTest.runBehindGate(ProgrammerTest.operation(c, CheckLevels.OperationType.WRITE), CheckLevels.OperationType.WRITE));
        // Before the read, every ID is overwritten with {-1,0x3F}, which is 3FFF. The panel can
        // then show 0001 and 0004 only if they came from the chip.
        config.sendCommand(unnamed.ChipCommand.SET_PIC_ALL_USERID, new byte[] {-1, 0x3F, -1, 0x3F, -1, 0x3F, -1, 0x3F});
        assertTrue(ProgrammerTest.run(ProgrammerTest.operation(c, CheckLevels.OperationType.READ)));
        assertEquals("0001", ((TextView) c.findViewById(R.id.c83_front_userid0)).getText().toString());
        assertEquals("0004", ((TextView) c.findViewById(R.id.c83_front_userid3)).getText().toString());
    }

    /** Reads the chip from the operation screen, then the console comes back to the front. */
    private static String readThenBack(String vendor, String chip, byte[] config) {
        org.robolectric.android.controller.ActivityController<WPADeviceConsole> c = ConsoleTest.openChip(vendor, chip);
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        // Config bytes, when given, are loaded into the programmer before the read.
        if (config != null) ProgrammerStandIn.current().writeConfig(config);
        assertTrue(ProgrammerTest.run(ProgrammerTest.operation(c.get(), CheckLevels.OperationType.READ)));
        // Pausing and resuming brings the console back to the front, where it raises its warning.
        c.pause().resume();
        AppHost.idle();
        return ProgrammerTest.dialogText();
    }

    @Test
    public void configReadBackOutOfRangeIsWarnedOf() {
        Application app = RuntimeEnvironment.getApplication();
        // Reading back this config byte for SM5964 raises the wrong-config dialog.
        assertTrue(readThenBack("SyncMOS", "SM5964", new byte[] {0x0C}).startsWith(app.getString(R.string.dlg_wrong_cfg_title)));
    }

    @Test
    public void flashInTheWrongPageSizeIsWarnedOf() {
        Application app = RuntimeEnvironment.getApplication();
        // No config is loaded for AT45DB041D; the read alone raises the page-size warning.
        assertTrue(readThenBack("Atmel", "AT45DB041D", null).startsWith(app.getString(R.string.dlg_45db_wrong_title)));
    }

    @Test
    public void galVppChoiceSetsTheVoltageNibbleSentToTheProgrammer() {
        WPADeviceConsole c = ConsoleTest.openChip("Lattice", "GAL16V8").get();
        Spinner vpp = (Spinner) c.findViewById(R.id.c07_vpp_selector);
        vpp.setSelection(3);
        // The listener is called directly with position 3, so the choice is applied at once.
        vpp.getOnItemSelectedListener().onItemSelected(vpp, vpp.getSelectedView(), 3, 3);
        // the packets are built with the console's settings in force
        ByteReader.enableOverride();
        // With the override on, the high nibble of the first byte of config packet 2 is 0x50 for
        // this choice.
        assertEquals(0x50, ByteReader.getConfigBytes(2)[0] & 0xF0);
        // disableOverride undoes enableOverride once the packet has been checked.
        ByteReader.disableOverride();
    }

    @Test
    public void selfTestFailsWhenAnEarlierMainCaseFails() {
        // the pin reads low in the two cases that drive it high, and passes the last case
        ProgrammerStandIn.current().lowPin = 5;
        String log = selfTest();
        assertTrue(log, log.endsWith(RuntimeEnvironment.getApplication().getString(R.string.tlog_outcome_error) + "\n"));
    }

    @Test
    public void selfTestFailsWhenTheFirstOverCurrentCaseFails() {
        // With ovcMissedMode set to 2, the run must end with the error outcome.
        ProgrammerStandIn.current().ovcMissedMode = 2;
        String log = selfTest();
        assertTrue(log, log.endsWith(RuntimeEnvironment.getApplication().getString(R.string.tlog_outcome_error) + "\n"));
    }
}
