/*
 * Robolectric tests that drive the app against the programmer from ProgrammerStandIn.current().
 * They cover attaching and detaching it, the dialogs for a rejected device, reading the chip ID
 * from the console, and read, verify, blank-check, write and erase from the operation screen. The
 * helpers build on one another: plugIn and console attach the programmer and idle the looper, pick
 * presses Start and chooses a menu entry by its OperationType, operation opens the resulting
 * WPAOperation, and run or ended press Start and wait for the screen's canExit flag. The static
 * screen field holds the one open operation screen, so the next call to operation tears it down
 * first. dialogText gathers the text of the latest AlertDialog for the assertions.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ProgrammerStandIn;
import unnamed.AppPrefs;
import unnamed.CheckLevels;
import unnamed.ImageBuffers;
import unnamed.ProgrammerManager;
import unnamed.ProgrammerOperation;

public class ProgrammerTest extends AppTest {

    /** Every text of the latest dialog. */
    static String dialogText() {
        // Only the most recently created dialog is read, so each assertion must follow the action
        // that shows its dialog. A dialog must already have been shown, because d is used without
        // a null check.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        StringBuilder sb = new StringBuilder();
        // The walk starts at the decor view, so title, message, list and custom-layout texts are
        // all collected, each ended by a newline, in depth-first order.
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Buttons and EditTexts are TextView subclasses, so their labels and contents are
        // collected as well.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            // Children are visited in index order, which lets the verify test expect its address,
            // buffer byte and chip byte as consecutive lines.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Starts the app and plugs the programmer in. */
    static WPAMainList plugIn() {
        WPAMainList a = AppHost.launch(true).get();
        // attach is followed by idle so that whatever the attach posted to the main looper has run
        // before the caller checks the manager.
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        return a;
    }

    @Test
    public void attachingTheProgrammerConfiguresItAndDetachingEndsIt() {
        plugIn();
        assertEquals(ProgrammerManager.State.CONFIGURED, ProgrammerManager.getInstance().getStatus());
        // The serial in this text is the one the attached programmer reports once the manager is
        // CONFIGURED.
        assertTrue(ProgrammerManager.getInstance().getProgrammerInfo().toString().contains("SN=0123456789"));
        ProgrammerStandIn.current().detach();
        AppHost.idle();
        assertEquals(ProgrammerManager.State.DISCONNECTED, ProgrammerManager.getInstance().getStatus());
    }

    @Test
    public void oldFirmwareWrongDeviceAndRefusedPermissionEachShowTheirDialog() {
        WPAMainList a = AppHost.launch(true).get();
        // The firmware value is set before attach so that it is checked on connect; this value
        // must leave the manager in WRONG_FIRMWARE and show the bad-version dialog.
        ProgrammerStandIn.current().firmware = 0x0250;
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        assertEquals(ProgrammerManager.State.WRONG_FIRMWARE, ProgrammerManager.getInstance().getStatus());
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.dlg_w_bad_ver_title)));
        // Each case detaches before the next one so that the following attach starts from a
        // disconnected programmer.
        ProgrammerStandIn.current().detach();
        AppHost.idle();

        // The flag set on the object returned by reset() is seen by the attach below only because
        // current() then hands back that same object.
        ProgrammerStandIn.reset().wrongDevice = true;
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.dlg_usb_device_wrong)));
        ProgrammerStandIn.current().detach();
        AppHost.idle();

        ProgrammerStandIn.reset().permissionDenied = true;
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.dlg_usb_permission_denied)));
        // A refused permission only has to leave the manager out of CONFIGURED; no particular
        // state is required.
        assertTrue(!ProgrammerManager.getInstance().isState(ProgrammerManager.State.CONFIGURED));
    }

    /** Opens the chip's console with the programmer plugged in and picks an operation from its menu. */
    static WPADeviceConsole console(String vendor, String chip) {
        // The programmer is attached only after the console is up, then idle lets the attach be
        // handled.
        WPADeviceConsole c = ConsoleTest.openChip(vendor, chip).get();
        ProgrammerStandIn.current().attach();
        AppHost.idle();
        return c;
    }

    static void pick(WPADeviceConsole c, CheckLevels.OperationType type) {
        // Start opens a list of the operations this chip offers.
        c.findViewById(R.id.v01_img_btn_start).performClick();
        AppHost.idle();
        android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item ids are OperationType indexes rather than list positions, so each id is mapped back
        // with fromIndex before it is compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (CheckLevels.OperationType.fromIndex((int) list.getAdapter().getItemId(i)) == type) {
                // The click passes the adapter's id, so the listener receives the same id a real
                // tap would give.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        // The chip's menu has no entry for this type; the AssertionError carries the missing type.
        throw new AssertionError(type);
    }

    private static String idRow(WPADeviceConsole c) {
        return ((TextView) c.findViewById(R.id.v01_txt_devid_chip_value)).getText().toString();
    }

    @Test
    public void readIdFromTheConsoleShowsTheChipsIdAndAWrongOne() {
        WPADeviceConsole c = console("Atmel", "AT89C2051");
        String before = idRow(c);
        pick(c, CheckLevels.OperationType.READ_ID);
        // The ID row changes only after the read has finished, so the test waits for its text to
        // differ rather than idling once.
        AppHost.waitFor(() -> !idRow(c).equals(before));
        TextView row = (TextView) c.findViewById(R.id.v01_txt_devid_chip_value);
        assertEquals("1E 2116", idRow(c));
        // -1 is opaque white, the text colour a matching ID is shown in.
        assertEquals(-1, row.getCurrentTextColor());

        ProgrammerStandIn.current().wrongId = true;
        pick(c, CheckLevels.OperationType.READ_ID);
        // The second read is awaited by its colour, because a mismatch is shown in a colour other
        // than -1.
        AppHost.waitFor(() -> row.getCurrentTextColor() != -1);
        assertTrue(idRow(c), !idRow(c).equals("1E 2116"));
    }

    @Test
    public void picReadIdMatchesTheIdTheConsoleExpects() {
        WPADeviceConsole c = console("Microchip", "PIC16F628A");
        String expected = ((TextView) c.findViewById(R.id.v01_txt_devid_orig_value)).getText().toString();
        assertEquals("01 83 00 00", expected);
        String before = idRow(c);
        pick(c, CheckLevels.OperationType.READ_ID);
        AppHost.waitFor(() -> !idRow(c).equals(before));
        // The chip row shows the expected bytes followed by "16". For example, "01 83 00 00"
        // becomes "01 83 00 0016".
        assertEquals(expected + "16", idRow(c));
        assertEquals(-1, ((TextView) c.findViewById(R.id.v01_txt_devid_chip_value)).getCurrentTextColor());
    }

    /** Opens the operation screen for the picked operation. */
    static WPAOperation operation(WPADeviceConsole c, CheckLevels.OperationType type) {
        // At most one operation screen from these helpers stays alive: the previous one is paused,
        // stopped and destroyed before a new one is built.
        if (screen != null) screen.pause().stop().destroy();
        pick(c, type);
        // The screen is built from the intent that HexEditorTest.next returns for the console and
        // WPAOperation.
        screen = Robolectric.buildActivity(WPAOperation.class, HexEditorTest.next(c, WPAOperation.class)).setup();
        AppHost.idle();
        return screen.get();
    }

    /**
     * This field is static and shared by the helpers. Clearing it after each test keeps operation
     * from tearing down a screen that belongs to an earlier test.
     */
    private static org.robolectric.android.controller.ActivityController<WPAOperation> screen;

    @org.junit.After
    public void closeScreen() {
        screen = null;
    }

    /** Waits for the screen's operation to end; true when its status line shows success. */
    static boolean ended(WPAOperation op) {
        // canExit is a private field of WPAOperation, read by reflection. It must turn true when
        // the run ends, whatever the outcome.
        AppHost.waitFor(() -> ReflectionHelpers.<Boolean>getField(op, "canExit"));
        int shown = ((android.graphics.drawable.ColorDrawable) op.findViewById(R.id.v07_txt_processing_info).getBackground()).getColor();
        // Success is judged only by the status background matching toast_green; any other colour
        // counts as failure.
        return shown == op.getColor(R.color.toast_green);
    }

    /** Presses Start and waits for the end; true when the operation succeeded. */
    static boolean run(WPAOperation op) {
        op.findViewById(R.id.v07_btn_operation_start).performClick();
        AppHost.idle();
        return ended(op);
    }

    @Test
    public void readFillsTheBuffersFromTheChip() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        // Four bytes are planted at 0x100 and one at 0x1FFF. The rest of the chip stays erased.
        ProgrammerStandIn.current().write(0, 0x100, new byte[] {1, 2, 3, 4});
        ProgrammerStandIn.current().write(0, 0x1FFF, new byte[] {0x55});
        assertTrue(run(operation(c, CheckLevels.OperationType.READ)));
        // getInt reads big-endian unless the order is changed, so the bytes 1, 2, 3, 4 at 0x100
        // give 0x01020304.
        assertEquals(0x01020304, ImageBuffers.buffers[0].getInt(0x100));
        assertEquals(0x55, ImageBuffers.buffers[0].get(0x1FFF));
        // Address 0 was never written, so it reads back as 0xFF.
        assertEquals((byte) 0xFF, ImageBuffers.buffers[0].get(0));
    }

    @Test
    public void verifyStopsAtAPlantedDifferenceAndMarksIt() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        // The byte 0x12 at 0x1234 differs from the buffer's 0xFF there, so verify stops at that
        // address.
        ProgrammerStandIn.current().write(0, 0x1234, new byte[] {0x12});
        WPAOperation op = operation(c, CheckLevels.OperationType.VERIFY);
        op.findViewById(R.id.v07_btn_operation_start).performClick();
        // The wait is for the verifier's own dialog: one that is showing and contains the v102
        // address view, not just any dialog.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.v102_txt_verifier_address) != null);
        // The lines are the address, the buffer's byte and the chip's byte, in that order.
        assertTrue(dialogText(), dialogText().contains("0x001234\nFF\n12"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // Once the neutral button is pressed, the run is awaited to its end before the marks are
        // counted.
        AppHost.waitFor(() -> ReflectionHelpers.<Boolean>getField(op, "canExit"));
        // Exactly one bit is marked in bitSets[0], and it is the mismatched address.
        assertEquals(1, ImageBuffers.bitSets[0].cardinality());
        assertTrue(ImageBuffers.bitSets[0].getBit(0x1234) != null);
    }

    @Test
    public void blankCheckPassesAnErasedChipAndFailsAWrittenOne() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        assertTrue(run(operation(c, CheckLevels.OperationType.BLANK_TEST)));
        // A single zero byte at 0x1FF0 is enough to fail the second blank check.
        ProgrammerStandIn.current().write(0, 0x1FF0, new byte[] {0});
        WPAOperation op = operation(c, CheckLevels.OperationType.BLANK_TEST);
        assertTrue(!run(op));
    }

    /**
     * Runs the operation as its screen does once the licence check has let it pass: the check
     * refuses in this build, so write, erase and lock tests begin behind it. The console runs its
     * tools itself; the operation screen (WPAOperation.doOperate) runs its worker with the options.
     */
    static boolean runBehindGate(android.app.Activity screen, CheckLevels.OperationType type) {
        boolean console = screen instanceof WPADeviceConsole;
        // The console's worker gets its connectMode and no progress bar. The operation screen's
        // worker gets its placement and progressBar. Both use the screen's handler.
        ProgrammerOperation worker = new ProgrammerOperation(screen, type,
                ReflectionHelpers.getField(screen, console ? "connectMode" : "placement"), ReflectionHelpers.getField(screen, "handler"),
                console ? null : ReflectionHelpers.getField(screen, "progressBar"));
        // On the console the worker is stored in pendingOp and operationTask, and the run counts
        // as ended when operationTask is null again. The result is always true, so callers check
        // success through the panel state.
        if (console) {
            ReflectionHelpers.setField(screen, "pendingOp", type);
            ReflectionHelpers.setField(screen, "operationTask", worker);
            worker.start();
            AppHost.waitFor(() -> ReflectionHelpers.getField(screen, "operationTask") == null);
            return true;
        }
        WPAOperation op = (WPAOperation) screen;
        if (type == CheckLevels.OperationType.WRITE) {
            // Only a write also gets the screen's range for progress and has the chip options
            // applied from the last write settings.
            worker.setProgressInfo(ReflectionHelpers.getField(op, "range"));
            AppPrefs.applyOperations(WPAOperation.ChipOption.values(), WPAPrefs.isLastWriteSettings(op));
        }
        // The three bit sets and the error counter are emptied before the run so that marks from
        // an earlier run in the same test are not counted. A missing set is created first.
        for (int i = 0; i < 3; i++) {
            if (ImageBuffers.bitSets[i] == null) ImageBuffers.bitSets[i] = new unnamed.SparseBitSet();
            ImageBuffers.bitSets[i].clear();
        }
        ImageBuffers.errorCounter.reset();
        ReflectionHelpers.setField(op, "worker", worker);
        // canExit is set false before start so that ended waits for this run. Otherwise it could
        // return at once on the true left by the previous run.
        ReflectionHelpers.setField(op, "canExit", false);
        worker.start();
        return ended(op);
    }

    @Test
    public void writeFromTheScreenMeetsTheLicenceCheck() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        WPAOperation op = operation(c, CheckLevels.OperationType.WRITE);
        op.findViewById(R.id.v07_btn_operation_start).performClick();
        AppHost.idle();
        assertTrue(dialogText(), dialogText().startsWith(op.getString(R.string.dlg_retry_chk_title)));
        // The chip's first byte is still 0xFF, so nothing was written while the retry-check dialog
        // was showing.
        assertEquals((byte) 0xFF, ProgrammerStandIn.current().read(0, 0, 1)[0]);
    }

    @Test
    public void writeThenReadBackTheSameBytes() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        byte[] image = new byte[0x2000];
        // Each byte is i*13+7 cut to a byte. For example, i=0 gives 7 and i=20 gives 267, stored
        // as 11, so neighbouring offsets hold different values.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 13 + 7);
        // The image is copied straight into the buffer's backing array.
        System.arraycopy(image, 0, ImageBuffers.buffers[0].array(), 0, image.length);
        assertTrue(runBehindGate(operation(c, CheckLevels.OperationType.WRITE), CheckLevels.OperationType.WRITE));
        assertTrue(java.util.Arrays.equals(image, ProgrammerStandIn.current().read(0, 0, 0x2000)));
        // The buffer is refilled with 0xFF so that only the read itself can bring the pattern
        // back.
        java.util.Arrays.fill(ImageBuffers.buffers[0].array(), (byte) 0xFF);
        assertTrue(run(operation(c, CheckLevels.OperationType.READ)));
        // Only the first 0x2000 bytes are compared, because the backing array may be longer than
        // the image.
        assertTrue(java.util.Arrays.equals(image, java.util.Arrays.copyOf(ImageBuffers.buffers[0].array(), 0x2000)));
    }

    @Test
    public void eraseBlanksTheChip() {
        WPADeviceConsole c = console("Atmel", "AT89C2051");
        ProgrammerStandIn.current().write(0, 0x10, new byte[] {1, 2, 3});
        assertTrue(runBehindGate(operation(c, CheckLevels.OperationType.ERASE), CheckLevels.OperationType.ERASE));
        // After the erase, the three bytes at 0x10 read back as 0xFF, which is -1 as a signed
        // byte.
        assertTrue(java.util.Arrays.equals(new byte[] {-1, -1, -1}, ProgrammerStandIn.current().read(0, 0x10, 3)));
    }

    @Test
    public void operationsAreRefusedWithoutAProgrammerOrWithAnEmptyBattery() {
        WPADeviceConsole c = ConsoleTest.openChip("Atmel", "AT89C2051").get();
        pick(c, CheckLevels.OperationType.READ_ID);
        // With no programmer attached, any pick is refused with the not-operate dialog.
        assertTrue(dialogText(), dialogText().startsWith(c.getString(R.string.dlg_w_not_operate_title)));

        ProgrammerStandIn.current().attach();
        AppHost.idle();
        // A sticky broadcast reports a level of 3 on a scale of 100 while discharging. At this
        // level the next pick shows the battery-critical dialog.
        c.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 3).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        String before = idRow(c);
        pick(c, CheckLevels.OperationType.READ_ID);
        assertTrue(dialogText(), dialogText().startsWith(c.getString(R.string.dlg_battery_critical_title)));
        AppHost.idle();
        // The extra idle lets anything queued run before the test checks that no read changed the
        // ID row.
        assertEquals(before, idRow(c));
    }

    @Test
    public void picWriteOfCodeDataAndConfigVerifiesBack() {
        WPADeviceConsole c = console("Microchip", "PIC16F628A");
        // duplicate shares the content of buffers[0] but has its own byte order, so the words are
        // written little-endian into the same bytes.
        java.nio.ByteBuffer code = ImageBuffers.buffers[0].duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // There are 0x800 words, each (i*37) masked to 14 bits. Word i sits at bytes 2i and 2i+1,
        // low byte first.
        for (int i = 0; i < 0x800; i++) code.putShort(2 * i, (short) ((i * 37) & 0x3FFF));
        for (int i = 0; i < 0x80; i++) ImageBuffers.buffers[1].put(i, (byte) i);
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        byte[] fuses = config.getData();
        // The first config byte is set to 0x21 and stored back with setData, so the write includes
        // a changed config.
        fuses[0] = 0x21;
        config.setData(fuses);
        assertTrue(runBehindGate(operation(c, CheckLevels.OperationType.WRITE), CheckLevels.OperationType.WRITE));
        // words are addressed as words: word 0x10 is at bytes 0x20..0x21
        assertTrue(java.util.Arrays.equals(new byte[] {(byte) 0x50, 0x02}, ProgrammerStandIn.current().read(0, 0x20, 2)));
        WPAOperation verify = operation(c, CheckLevels.OperationType.VERIFY);
        android.widget.ImageView placement = (android.widget.ImageView) verify.findViewById(R.id.v07_imb_chip_placement);
        // The verify screen must show the vplc12 placement drawable for this chip.
        assertEquals(R.drawable.vplc12, org.robolectric.Shadows.shadowOf(placement.getDrawable()).getCreatedFromResId());
        assertTrue(run(verify));
    }

    @Test
    public void syncmosLockReadKeepsTheLockBitOnly() {
        WPADeviceConsole c = console("SyncMOS", "SM8952A");
        // an erased chip reads its lock byte as FF
        assertTrue(run(operation(c, CheckLevels.OperationType.READ)));
        // The erased FF reduced to the lock bit gives 1 as the first active data byte.
        assertEquals(1, unnamed.ChipConfig.findByCurrentId().getActiveData()[0]);
    }

    @Test
    public void failedBlankCheckNamesItsErrorInTheOperationLog() {
        WPADeviceConsole c = console("Atmel", "AT28C64");
        ProgrammerStandIn.current().write(0, 0x1FF0, new byte[] {0});
        WPAOperation op = operation(c, CheckLevels.OperationType.BLANK_TEST);
        assertTrue(!run(op));
        String log = ((TextView) op.findViewById(R.id.v07_txt_op_log_content)).getText().toString();
        // A failing step is logged with a "!! " prefix followed by the blank-test error text.
        assertTrue(log, log.contains("!! " + op.getString(R.string.ops_status_error_blank_test)));
    }

    @Test
    public void usbPermissionReplyIsBoundToThisApp() {
        WPA9n app = (WPA9n) org.robolectric.RuntimeEnvironment.getApplication();
        // The permission pending intent wraps an intent addressed to this app's package.
        assertEquals(app.getPackageName(), org.robolectric.Shadows.shadowOf(WPA9n.permissionIntent).getSavedIntent().getPackage());
        int flags = 0;
        // flags stays 0 if usbPermissionReceiver is not among the registrations, which fails the
        // check below.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == app.usbPermissionReceiver) flags = w.flags;
        }
        assertEquals(android.content.Context.RECEIVER_NOT_EXPORTED, flags & android.content.Context.RECEIVER_NOT_EXPORTED);
    }
}
