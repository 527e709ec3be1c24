/*
 * Opens chips through the main list as a user would and works their config panels, checking that
 * each widget writes the bytes or commands held by the scheme's ChipConfig constant. The last test
 * walks every device in the database to prove that each scheme is reached and has its layout
 * panel.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static su.norlarel.wizardprog.ConsoleTest.openChip;
import static su.norlarel.wizardprog.ConsoleTest.text;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.wizardprog.mobile.R;

import org.junit.Test;

import unnamed.ChipCommand;
import unnamed.ChipConfig;

/** The settings of the config panels that are edited without a programmer. */
public class ConfigPanelTest extends AppTest {

    @Test
    public void epromVoltagesChangeTheConfigAndResetToDefaults() {
        WPADeviceConsole c = openChip("ST", "M27C256B").get();
        Spinner vpp = (Spinner) c.findViewById(R.id.cfg_vpp_06);
        int initial = vpp.getSelectedItemPosition();
        vpp.setSelection(4);
        // The listener is called by hand with position 4, and that position must set the upper
        // nibble of config byte 3 to 1.
        c.onItemSelected(vpp, null, 4, 4);
        assertEquals(0x10, ChipConfig.CNF06.getActiveData()[3] & 0xF0);
        // The console's Config edit button resets the panel, so the spinner goes back to the
        // position it started at.
        c.doEditBuffer(c.findViewById(R.id.v01_btn_edit_config));
        assertEquals(initial, vpp.getSelectedItemPosition());
    }

    @Test
    public void sectorLockSwitchesAndUnlockModeAreKept() {
        WPADeviceConsole c = openChip("AMD", "Am29F040B").get();
        ((ToggleButton) c.findViewById(R.id.cfg_ssw2_02)).setChecked(true);
        // With switch 2 on, bit 2 of the lock byte is set (value 4). The case 403 radio, checked
        // next, gives unlock mode 3.
        assertEquals(1 << 2, (int) (Integer) ChipConfig.CNF02.readCommand(ChipCommand.GET_ROM29_LOCK_BYTE));
        ((RadioButton) c.findViewById(R.id.cfg_case_403_02)).setChecked(true);
        assertEquals(3, (int) (Integer) ChipConfig.CNF02.readCommand(ChipCommand.GET_ROM29_UNLOCK_MODE));
    }

    @Test
    public void writeProtectOffLocksTheAddressField() {
        WPADeviceConsole c = openChip("ST", "M93S46").get();
        ((RadioButton) c.findViewById(R.id.cfg_protreg_disable_05)).setChecked(true);
        // Disabling the protection register both greys out the register address field and stores
        // setting 0.
        assertFalse(c.findViewById(R.id.cfg_regaddr_05).isEnabled());
        assertEquals(0, (int) (Integer) ChipConfig.CNF05.readCommand(ChipCommand.GET_ROM93S_WPR_SETTING));
        ((RadioButton) c.findViewById(R.id.cfg_protreg_enable_05)).setChecked(true);
        assertTrue(c.findViewById(R.id.cfg_regaddr_05).isEnabled());
    }

    @Test
    public void hiddenAreaNoteShowsTheHole() {
        WPADeviceConsole c = openChip("SyncMOS", "SM59R16A2").get();
        assertEquals(View.VISIBLE, c.findViewById(R.id.cfg_text_8e).getVisibility());
        // The note's own text is the assertion message, so a failure shows what was on screen.
        assertTrue(text(c, R.id.cfg_text_8e), text(c, R.id.cfg_text_8e).contains("E000-EFFF"));
    }

    @Test
    public void everySchemeOpensWithItsPanel() {
        WPAMainList list = AppHost.launch(true).get();
        java.util.Set<ChipConfig> seen = java.util.EnumSet.noneOf(ChipConfig.class);
        // Device ids are taken as contiguous from 1: the first id that does not match exactly one
        // row ends the walk.
        for (int id = 1; ; id++) {
            android.database.Cursor one = WPA9n.getDbHelper().queryDeviceById(id);
            boolean exists = one.getCount() == 1;
            one.close();
            if (!exists) break;
            WPA9n.launchActivity(list, id);
            android.content.Intent started = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
            // A device that opens a screen other than the console has no config panel here and is
            // skipped.
            if (!WPADeviceConsole.class.getName().equals(started.getComponent().getClassName())) continue;
            org.robolectric.android.controller.ActivityController<WPADeviceConsole> c =
                    org.robolectric.Robolectric.buildActivity(WPADeviceConsole.class, started).setup();
            ChipConfig scheme = ChipConfig.findByCurrentId();
            seen.add(scheme);
            // The panel is found by resource name, "cs_" followed by the constant's name. CNF00 is
            // the one scheme not required to have a panel.
            int panel = c.get().getResources().getIdentifier("cs_" + scheme, "id", c.get().getPackageName());
            if (scheme != ChipConfig.CNF00) {
                assertTrue(scheme.toString(), c.get().findViewById(panel) != null);
            }
            // Each console is torn down before the next id is launched.
            c.pause().stop().destroy();
        }
        // Fails if some ChipConfig constant is used by no device.
        assertEquals(java.util.EnumSet.allOf(ChipConfig.class), seen);
    }
}
