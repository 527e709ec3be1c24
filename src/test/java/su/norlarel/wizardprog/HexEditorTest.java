/*
 * Drives the buffer editor screen, WPAHexView, and its dialogs against the static ImageBuffers
 * state. Tests open a chip's console, move to the editor, tap cells or drawer items and answer
 * dialogs, then read back the bytes, checksums, config data or dump position. File tests write
 * Intel HEX or binary files into the storage folders and pass the chosen file through
 * WPAFileImport. The import's result is handed back by hand, because Robolectric does not deliver
 * activity results itself. The dump list is laid out again at a fixed size whenever its positions
 * or rows are read.
 */
package su.norlarel.wizardprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.ImageBuffers;

public class HexEditorTest extends AppTest {

    @Before
    public void tasksRunInline() {
        // AsyncTask work runs inline on the calling thread, so a load, save or search has finished
        // and posted its results by the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Opens the chip's buffer editor from the console's buffer pane, as the user does. */
    static WPAHexView openEditor(String vendor, String chip) {
        return openEditor(ConsoleTest.openChip(vendor, chip).get());
    }

    static WPAHexView openEditor(WPADeviceConsole c) {
        // The buffer pane click starts the editor. next() picks its intent out of the started
        // ones, and setup() brings the editor to resumed.
        c.findViewById(R.id.x01_gotohex_pane).performClick();
        AppHost.idle();
        ActivityController<WPAHexView> h = Robolectric.buildActivity(WPAHexView.class, next(c, WPAHexView.class)).setup();
        AppHost.idle();
        return h.get();
    }

    /** Opens the editor on its config tab through the console's Config button. */
    static WPAHexView openConfigTab(String vendor, String chip) {
        WPADeviceConsole c = ConsoleTest.openChip(vendor, chip).get();
        // This takes the same path as openEditor, except that the Config button opens the editor
        // on its config tab.
        c.findViewById(R.id.v01_btn_edit_config).performClick();
        AppHost.idle();
        WPAHexView h = Robolectric.buildActivity(WPAHexView.class, next(c, WPAHexView.class)).setup().get();
        AppHost.idle();
        return h;
    }

    static Intent next(Activity a, Class<?> screen) {
        Intent started = shadowOf(a).getNextStartedActivity();
        // Started intents are taken in order and those for other screens are dropped. The screen
        // asked for must therefore have been started since the queue was last drained.
        while (!screen.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(a).getNextStartedActivity();
        }
        return started;
    }

    private static ListView dump(WPAHexView h) {
        ListView list = (ListView) h.getWindow().getDecorView().findViewById(R.id.v02_lst_hexview_dump);
        // Until the list is measured and laid out it has no child rows and its visible positions
        // are stale. The fixed 720x1200 pixels decide how many rows are on screen, and callers lay
        // it out again after each change that moves or redraws the dump.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list;
    }

    /** Taps a cell of the dump's visible row. */
    private static void tapCell(ListView list, int row, int cellId) {
        // Only on-screen rows exist as children, so the adapter row is turned into a child index
        // by subtracting the first visible position.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(cellId).performClick();
        AppHost.idle();
    }

    /** Types into the latest dialog's field and presses OK. */
    private static AlertDialog answer(int fieldId, String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(fieldId)).setText(text);
        // The dialog is returned so that a caller can check whether it stayed open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return d;
    }

    private static String cell(ListView list, int row, int cellId) {
        // A fresh row view is built from the adapter, so the value read is what the data holds
        // now, whether or not that row is on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(cellId)).getText().toString().trim();
    }

    @Test
    public void editAByteThenReadItBack() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        ListView list = dump(h);
        long before = ImageBuffers.checksums[0];
        // Rows hold eight bytes, so row 1, cell 05 is byte 8 + 5 = 13.
        tapCell(list, 1, R.id.hvbr_05);
        answer(R.id.v101_edt_hexedit_input, "A5");
        dump(h);
        assertEquals((byte) 0xA5, ImageBuffers.buffers[0].get(13));
        assertEquals("A5", cell(list, 1, R.id.hvbr_05));
        // The erased byte was FF, so the bank's byte sum drops by FF - A5 = 5A.
        assertEquals(before - 0xFF + 0xA5, ImageBuffers.checksums[0]);
    }

    @Test
    public void editAWordOfPicCode() {
        WPAHexView h = openEditor("Microchip", "PIC16F628A");
        ListView list = dump(h);
        // Word cell 02 of row 0 is word 2, which is the bytes at offsets 4 and 5.
        tapCell(list, 0, R.id.hvwr_02);
        answer(R.id.v101_edt_hexedit_input, "1234");
        dump(h);
        assertEquals(0x1234, ImageBuffers.buffers[0].getShort(4));
        assertEquals("1234", cell(list, 0, R.id.hvwr_02));
    }

    @Test
    public void goToEndAndVerifyErrorsMoveTheDump() {
        WPADeviceConsole c = ConsoleTest.openChip("Atmel", "AT28C64").get();
        // a verify marked two differing bytes before the editor opened
        ImageBuffers.bitSets[0].setBit(0x400);
        ImageBuffers.bitSets[0].setBit(0x1000);
        WPAHexView h = openEditor(c);
        h.findViewById(R.id.v02_btn_hexview_goto).performClick();
        AppHost.idle();
        // a hardware keyboard's letters past F do not reach the hex field
        EditText input = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.v101_edt_hexedit_input);
        for (int key : new int[] {android.view.KeyEvent.KEYCODE_G, android.view.KeyEvent.KEYCODE_A}) {
            input.onKeyDown(key, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
        }
        // G is dropped and A is kept. Upper-casing lets the field hold either case.
        assertEquals("A", input.getText().toString().toUpperCase());
        answer(R.id.v101_edt_hexedit_input, "100");
        // Address 100 puts row 100h/8 = 20h (32) at the top of the dump.
        assertEquals(0x100 / 8, dump(h).getFirstVisiblePosition());
        h.findViewById(R.id.v02_imb_hexview_end).performClick();
        // End brings the last row into view, 2000h/8 - 1 = 1023, so the bank is 2000h bytes.
        assertEquals(0x2000 / 8 - 1, dump(h).getLastVisiblePosition());
        h.findViewById(R.id.v02_imb_hexview_next_error).performClick();
        int first = dump(h).getFirstVisiblePosition();
        h.findViewById(R.id.v02_imb_hexview_next_error).performClick();
        // Next error steps through the marks in address order, 400h and then 1000h, even though
        // End had moved the view, and Previous error steps back.
        assertEquals(java.util.Arrays.asList(0x400 / 8, 0x1000 / 8), java.util.Arrays.asList(first, dump(h).getFirstVisiblePosition()));
        h.findViewById(R.id.v02_imb_hexview_prev_error).performClick();
        assertEquals(0x400 / 8, dump(h).getFirstVisiblePosition());
    }

    /** Picks an item of the right drawer's menu: section 0 files, 1 buffer, 2 options. */
    private static void menu(WPAHexView h, int section, int item) {
        ListView menu = (ListView) h.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        int position = 0;
        // Each section is a header row followed by its items, two in section 0 and three in the
        // others. Section 1, item 2 is therefore position (1 + 2) + 1 + 2 = 6, and section 0, item
        // 0 is position 1.
        for (int s = 0; s < section; s++) position += 1 + (s == 0 ? 2 : 3);
        position += 1 + item;
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        AppHost.idle();
    }

    @Test
    public void fillARangeWithAPattern() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        menu(h, 1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.v105_edt_start_fill)).setText("10");
        // the keypad's range-end key fills the focused field with the bank's last address
        EditText end = (EditText) d.findViewById(R.id.v105_edt_end_fill);
        end.setText("");
        end.requestFocus();
        android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys = org.robolectric.util.ReflectionHelpers
                .callInstanceMethod(d.findViewById(R.id.w105_kbd_dialog_fillbuff), "getOnKeyboardActionListener");
        keys.onKey(55008, null);
        // The key gives FF as the bank's last address, which makes this a 256-byte bank.
        assertEquals("FF", end.getText().toString());
        answer(R.id.v105_edt_fill_value, "5A");
        for (int i = 0; i < 256; i++) {
            // Bytes 0 to 0Fh keep the erased FF, and bytes 10h to FFh take 5A.
            assertEquals("byte " + i, i >= 0x10 ? 0x5A : 0xFF, ImageBuffers.buffers[0].get(i) & 0xFF);
        }
        // 16 × FF + 240 × 5A = 4080 + 21600 = 25680.
        assertEquals(16 * 0xFF + 240 * 0x5A, ImageBuffers.checksums[0]);
    }

    @Test
    public void searchFindsAPlantedPattern() {
        WPAHexView h = openEditor("Atmel", "AT28C64");
        byte[] planted = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        // The pattern is written straight into the bank, so the search sees it without any edit
        // dialog.
        for (int i = 0; i < 4; i++) ImageBuffers.buffers[0].put(0x1234 + i, planted[i]);
        menu(h, 1, 2);
        answer(R.id.v106_edt_search_input, "DEADBEEF");
        assertEquals(0x1234, ImageBuffers.store.getLastMatch());
        // The match's row, 1234h/8 = 246h, is brought to the top, and Find next becomes available.
        assertEquals(0x1234 / 8, dump(h).getFirstVisiblePosition());
        assertTrue(h.findViewById(R.id.v02_imb_hexview_find_next).isEnabled());
    }

    /** One Intel HEX data record. */
    static String record(int address, int... data) {
        // The record starts with ":", then the byte count, the 16-bit address and record type 00.
        StringBuilder line = new StringBuilder(String.format(":%02X%04X00", data.length, address));
        int sum = data.length + (address >> 8) + (address & 0xFF);
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        // The check byte makes the sum of all the record's bytes zero modulo 256. For
        // record(0x0100, DE, AD, BE, EF) the sum is 4 + 01 + 00 + DE + AD + BE + EF = 33Dh, so the
        // line is ":04010000DEADBEEFC3".
        return line.append(String.format("%02X", -sum & 0xFF)).append("\n").toString();
    }

    /** Opens the import screen the editor asked for, presses Load and hands its result back. */
    static void importFile(WPAHexView h) {
        // The editor asked with startActivityForResult, and its request intent starts the import
        // screen here.
        Intent request = shadowOf(h).getNextStartedActivityForResult().intent;
        WPAFileImport imp = Robolectric.buildActivity(WPAFileImport.class, request).setup().get();
        imp.findViewById(R.id.v08_btn_ok).performClick();
        AppHost.idle();
        assertTrue(imp.isFinishing());
        // The import's result code and intent are passed back to the editor, as the system would
        // pass them on return.
        shadowOf(h).receiveResult(request, shadowOf(imp).getResultCode(), shadowOf(imp).getResultIntent());
        AppHost.idle();
    }

    /** Loads a firmwares-folder file through the drawer's Load item. */
    static void loadFile(WPAHexView h, String name) {
        // Section 0, item 0 is the Load item.
        menu(h, 0, 0);
        pickFile(h, name);
    }

    /** Picks a file in the open load dialog and imports it. */
    static void pickFile(WPAHexView h, String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView files = (ListView) d.findViewById(R.id.v104_lst_file_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((java.io.File) files.getAdapter().getItem(i)).getName().equals(name)) {
                // Every entry with that name is selected, so the name must be in the list.
                files.performItemClick(null, i, i);
            }
        }
        // OK closes the load dialog, and the import screen it asks for is then run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        importFile(h);
    }

    @Test
    public void consoleDrawerLoadsAHexFileAndShowsItsBytes() throws Exception {
        WPADeviceConsole c = ConsoleTest.openChip("Atmel", "AT28C64").get();
        File file = new File(WPA9n.getStorage().getFirmwareDir(), "image.hex");
        // One four-byte data record at 100h, followed by the end-of-file record.
        Files.write(file.toPath(), (record(0x0100, 0xDE, 0xAD, 0xBE, 0xEF) + ":00000001FF\n").getBytes());
        ListView menu = (ListView) c.findViewById(R.id.v99_lst_drw_r_sectioned_menu);
        // Position 1 of the console's drawer, right after the first header, opens the editor with
        // its load dialog.
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
        AppHost.idle();
        WPAHexView h = Robolectric.buildActivity(WPAHexView.class, next(c, WPAHexView.class)).setup().get();
        AppHost.idle();
        pickFile(h, "image.hex");
        // The assertion reads the four bytes big-endian, so they must be stored in file order.
        assertEquals(0xDEADBEEF, ImageBuffers.buffers[0].getInt(0x100));
        ListView list = dump(h);
        // Address 100h is row 20h, and that row's first cell shows DE.
        assertEquals("DE", cell(list, 0x20, R.id.hvbr_00));
    }

    /** Saves through the drawer's Save item, in hex when asked, and returns the saved name. */
    static String saveFile(WPAHexView h, boolean hex) {
        // Section 0, item 1 is Save. The proposed file name is read before OK is pressed.
        menu(h, 0, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (hex) d.findViewById(R.id.v103_rbt_intelhex).performClick();
        String name = ((EditText) d.findViewById(R.id.v103_edt_filename)).getText().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return name;
    }

    /** Loads a file named in the left drawer's last files. */
    static void loadRecent(WPAHexView h, String name) {
        ListView recent = (ListView) h.findViewById(R.id.v99_lst_drw_l_02_list);
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            // Entries are FileEntry objects. A name that is not listed fails the test.
            if (((unnamed.FileEntry) recent.getAdapter().getItem(i)).getName().equals(name)) {
                recent.performItemClick(null, i, i);
                AppHost.idle();
                importFile(h);
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void saveThenLoadBackTheSameBytes() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        // Only the low byte of i * 7 is kept, so i = 37 gives 259 & FFh = 03.
        for (int i = 0; i < 256; i++) ImageBuffers.buffers[0].put(i, (byte) (i * 7));
        String name = saveFile(h, false);
        assertTrue(new File(WPA9n.getStorage().getWorkDir(), name).isFile());
        // a second save under the same name never overwrites the first
        saveFile(h, false);
        // The second file gets "(1)" before its extension.
        assertTrue(new File(WPA9n.getStorage().getWorkDir(), name.replace(".bin", "(1).bin")).isFile());
        // The bank is erased to FF so that the load alone restores the pattern.
        for (int i = 0; i < 256; i++) ImageBuffers.buffers[0].put(i, (byte) 0xFF);
        loadRecent(h, name);
        for (int i = 0; i < 256; i++) assertEquals((byte) (i * 7), ImageBuffers.buffers[0].get(i));
    }

    @Test
    public void picSavesTheWholeChipAsHexAndLoadsItBack() {
        WPAHexView h = openEditor("Microchip", "PIC16F628A");
        // order() changes the byte order of buffers[0] itself, not only for this write.
        ImageBuffers.buffers[0].order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(0x10, (short) 0x2ABC);
        ImageBuffers.buffers[1].put(3, (byte) 0x42);
        String name = saveFile(h, true);
        // Asking for hex gives a file name ending in .hex.
        assertTrue(name, name.endsWith(".hex"));
        // The word and the byte are reset to their erased values, 3FFF and FF, so the load alone
        // must restore them.
        ImageBuffers.buffers[0].putShort(0x10, (short) 0x3FFF);
        ImageBuffers.buffers[1].put(3, (byte) 0xFF);
        loadRecent(h, name);
        assertEquals(0x2ABC, ImageBuffers.buffers[0].getShort(0x10));
        assertEquals(0x42, ImageBuffers.buffers[1].get(3));
    }

    @Test
    public void cleanFullErasesEveryBufferAndTheConfig() {
        WPAHexView h = openEditor("Microchip", "PIC16F628A");
        ImageBuffers.buffers[0].put(0, (byte) 0);
        ImageBuffers.buffers[1].put(0, (byte) 0);
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        byte[] fuses = config.getData();
        fuses[0] = 0;
        config.setData(fuses);
        menu(h, 1, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With two banks and a config, the clean list has four entries, and entry 2 cleans
        // everything.
        assertEquals(4, d.getListView().getAdapter().getCount());
        d.getListView().performItemClick(null, 2, 2);
        AppHost.idle();
        // An erased program word reads 3FFF when read little-endian.
        assertEquals(0x3FFF, ImageBuffers.buffers[0].order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort(0));
        assertEquals((byte) 0xFF, ImageBuffers.buffers[1].get(0));
        assertEquals((byte) 0xFF, config.getData()[0]);
    }

    @Test
    public void configTabEditsAFuseByteAndRevertRestoresIt() {
        WPAHexView h = openConfigTab("Microchip", "PIC16F628A");
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        View editor = h.findViewById(R.id.v02_grl_config_values);
        android.widget.Button first = null;
        // The grid holds other views besides buttons. The first Button is the editor for config
        // byte 0, and the loop needs one Button to be there.
        for (int i = 0; first == null; i++) {
            View v = ((android.view.ViewGroup) editor).getChildAt(i);
            if (v instanceof android.widget.Button) first = (android.widget.Button) v;
        }
        first.performClick();
        AppHost.idle();
        answer(R.id.v101_edt_hexedit_input, "12");
        assertEquals(0x12, config.getData()[0]);
        // Revert asks for confirmation, and its OK must bring byte 0 back to the erased FF.
        shadowOf(h).clickMenuItem(R.id.action_revert);
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals((byte) 0xFF, config.getData()[0]);
    }

    @Test
    public void checksumsPopupShowsEachBankAndTheTotal() {
        WPAHexView h = openEditor("Microchip", "PIC16F628A");
        h.onWindowFocusChanged(true);
        h.findViewById(R.id.v02_btn_sum_csums).performClick();
        AppHost.idle();
        View content = shadowOf(h.getApplication()).getLatestPopupWindow().getContentView();
        long total = ImageBuffers.checksums[0] + ImageBuffers.checksums[1];
        String shown = ((TextView) content.findViewById(R.id.v99_txt_total_sum)).getText().toString();
        // The popup shows eight hex digits of the total followed by the literal "16", so a total
        // of 1234h shows as "0000123416".
        assertEquals(String.format("%08X16", total), shown);
    }

    @Test
    public void memoryHoleChipShowsItsNote() {
        WPAHexView h = openEditor("SyncMOS", "SM59R16A2");
        View note = h.findViewById(R.id.v02_btn_spec_info);
        // The note button shows for this chip, and its popup text starts with "Hidden area".
        assertEquals(View.VISIBLE, note.getVisibility());
        note.performClick();
        AppHost.idle();
        View content = shadowOf(h.getApplication()).getLatestPopupWindow().getContentView();
        String text = ((TextView) content.findViewById(R.id.v99_txt_popup_moreinfo_content)).getText().toString();
        assertTrue(text, text.startsWith("Hidden area"));
    }

    @Test
    public void badHexChecksumIsAnErrorAndAnOversizeFileAWarning() throws Exception {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        File dir = WPA9n.getStorage().getFirmwareDir();
        String good = record(0x10, 1, 2, 3);
        // The last three characters of the good record are its check byte and newline, and "00"
        // replaces that byte. The right byte here is E7h, because the sum is 3 + 10h + 1 + 2 + 3 =
        // 19h, so the record fails its check.
        Files.write(new File(dir, "bad.hex").toPath(), (good.substring(0, good.length() - 3) + "00\n").getBytes());
        loadFile(h, "bad.hex");
        assertEquals(h.getString(R.string.dlg_buff_err_title), MainListStartTest.dialogTitle(ShadowAlertDialog.getLatestAlertDialog()));
        // Nothing from the bad file is written to the bank.
        assertEquals((byte) 0xFF, ImageBuffers.buffers[0].get(0x10));

        // 300 bytes is more than the 256-byte bank, and this gives a warning rather than an error.
        Files.write(new File(dir, "big.bin").toPath(), new byte[300]);
        loadFile(h, "big.bin");
        assertEquals(h.getString(R.string.dlg_buff_warn_title), MainListStartTest.dialogTitle(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        menu(h, 1, 2);
        answer(R.id.v106_edt_search_input, "0102");
        // The erased bank holds no 01 02, so a toast says nothing was found and Find next stays
        // off.
        assertEquals(h.getString(R.string.toast_nothing_found), MainListJobsTest.latestToast());
        assertTrue(!h.findViewById(R.id.v02_imb_hexview_find_next).isEnabled());
    }

    @Test
    public void fillWithAnEmptyRangeKeepsTheDialogOpen() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        menu(h, 1, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.v105_edt_start_fill)).setText("20");
        ((EditText) d.findViewById(R.id.v105_edt_end_fill)).setText("10");
        answer(R.id.v105_edt_fill_value, "00");
        // Start 20 above end 10 is an empty range, so the dialog stays open with its error and
        // byte 10h stays FF.
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.v105_txt_fillbuff_error).getVisibility());
        assertEquals((byte) 0xFF, ImageBuffers.buffers[0].get(0x10));
    }

    @Test
    public void configFusesSaveAndLoadBackAsBinaryAndHex() {
        WPAHexView h = openConfigTab("Winbond", "W78E052D");
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        byte[] fuses = config.getData();
        fuses[0] = 0x12;
        config.setData(fuses);
        byte[] saved = config.getData().clone();
        // The round trip runs once as binary and once as Intel HEX, each time spoiling byte 0
        // before loading.
        for (boolean hex : new boolean[] {false, true}) {
            String name = saveFile(h, hex);
            byte[] other = config.getData();
            other[0] = 0x34;
            config.setData(other);
            loadRecent(h, name);
            assertEquals(name, java.util.Arrays.toString(saved), java.util.Arrays.toString(config.getData()));
        }
    }

    /** An extended linear address record: the upper 16 bits of the addresses that follow. */
    private static String ela(int high) {
        // Record type 04 with two data bytes at address 0000. The check byte is the negated sum:
        // ela(0x30) sums 2 + 4 + 00 + 30h = 36h and gives ":020000040030CA".
        return String.format(":02000004%04X%02X\n", high, -(6 + (high >> 8) + (high & 0xFF)) & 0xFF);
    }

    @Test
    public void picHexRecordsLandAtTheirOwnConfigAndUserIdAddresses() throws Exception {
        // chip id, records past the first config byte (value 4) and user ID byte (value 5), their indexes
        Object[][] cases = {
                {40, record(0x4010, 0x04, 0x00) + record(0x4002, 0x05, 0x00), 2, 2}, // PIC16F88
                {45, ela(0x30) + record(0x0002, 0x04) + ela(0x20) + record(0x0002, 0x05), 2, 2}, // PIC18F4550
                {46, ela(0x01) + record(0x0006, 0x04), 6, -1}, // PIC18F46J50
                {42, record(0x1FFF, 0x04) + record(0x0202, 0x05, 0x00), 1, 2}, // PIC10F200
                {44, record(0x1FFF, 0x04) + record(0x0402, 0x05, 0x00), 1, 2}, // PIC12C508A
        };
        // For each case, the chip is opened by its device id, its editor loads the case's records,
        // and the config data and user IDs are read back.
        WPAMainList list = AppHost.launch(true).get();
        for (Object[] c : cases) {
            WPA9n.launchActivity(list, (Integer) c[0]);
            ActivityController<WPADeviceConsole> console = Robolectric.buildActivity(WPADeviceConsole.class, next(list, WPADeviceConsole.class)).setup();
            AppHost.idle();
            console.get().findViewById(R.id.x01_gotohex_pane).performClick();
            AppHost.idle();
            ActivityController<WPAHexView> h = Robolectric.buildActivity(WPAHexView.class, next(console.get(), WPAHexView.class)).setup();
            AppHost.idle();
            Files.write(new File(WPA9n.getStorage().getFirmwareDir(), "ids.hex").toPath(), (c[1] + ":00000001FF\n").getBytes());
            loadFile(h.get(), "ids.hex");
            unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
            String chip = config + " " + c[0];
            // Value 4 must land at the case's index and not at index 0, so an offset error is
            // caught.
            assertEquals(chip, 4, config.getData()[(Integer) c[2]]);
            assertTrue(chip, config.getData()[0] != 4);
            // A negative user-ID index means this chip has no user ID to check.
            if ((Integer) c[3] >= 0) {
                byte[] ids = (byte[]) config.readCommand(unnamed.ChipCommand.GET_PIC_ALL_USERID);
                assertEquals(chip, 5, ids[(Integer) c[3]]);
                assertTrue(chip, ids[0] != 5);
            }
            // Both activities are torn down before the next chip, and ids.hex is rewritten each
            // round.
            h.pause().stop().destroy();
            console.pause().stop().destroy();
        }
    }

    @Test
    public void hexRecordAcrossTheWindowEndIsCutAtIt() throws Exception {
        // the chip's code window is the top 128K of its buffer: file address 1FFF8h is buffer 3FFF8h
        WPAHexView h = openEditor("SST", "SST49LF002A");
        Files.write(new File(WPA9n.getStorage().getFirmwareDir(), "top.hex").toPath(),
                (ela(0x01) + record(0xFFF8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16) + ":00000001FF\n").getBytes());
        loadFile(h, "top.hex");
        // Of the sixteen bytes, only 1 to 8 fit below the window end at file address 20000h, which
        // is buffer address 40000h. They read back big-endian as 0102030405060708, and bytes 9 to
        // 16 are dropped.
        assertEquals(0x0102030405060708L, ImageBuffers.buffers[0].getLong(0x3FFF8));
    }

    @Test
    public void cleanFullWithOneBufferAlsoResetsTheConfig() {
        WPAHexView h = openEditor("Winbond", "W78E052D");
        ImageBuffers.buffers[0].put(0, (byte) 0);
        unnamed.ChipConfig config = unnamed.ChipConfig.findByCurrentId();
        byte[] fuses = config.getData();
        fuses[0] = 0;
        config.setData(fuses);
        menu(h, 1, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With one buffer plus the config, the clean list has three entries, and entry 1 cleans
        // both.
        assertEquals(3, d.getListView().getAdapter().getCount());
        d.getListView().performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals((byte) 0xFF, ImageBuffers.buffers[0].get(0));
        assertEquals((byte) 0xFF, config.getData()[0]);
        // A toast confirms the clean.
        assertEquals(h.getString(R.string.toast_clean_device), MainListJobsTest.latestToast());
    }

    @Test
    public void hexFieldsRefuseEightDigitValuesAndANegativePrefillComesBack() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        h.findViewById(R.id.v02_btn_hexview_goto).performClick();
        AppHost.idle();
        EditText input = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.v101_edt_hexedit_input);
        input.setText("80");
        for (String past : new String[] {"80000000", "800000000"}) input.setText(past);
        // Eight- and nine-digit values are refused as they are set, so the field keeps 80.
        assertEquals("80", input.getText().toString());
        menu(h, 1, 1);
        EditText start = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.v105_edt_start_fill);
        start.setText("10");
        start.setText("80000000");
        // The fill dialog's fields refuse such values too.
        assertEquals("10", start.getText().toString());
        final Object[] got = new Object[1];
        // The dialog is given a prefill of -2 and the range 255, 32. OK pressed without edits must
        // hand the listener -2 unchanged, and the array lets the lambda store it.
        unnamed.HexInputDialog d = new unnamed.HexInputDialog(7, h, "", -2, new unnamed.AddressRange(255, 32));
        d.setListener((token, value) -> got[0] = value);
        d.show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(-2, got[0]);
    }

    @Test
    public void loadDialogWithoutAListenerClosesOnCancel() {
        WPAHexView h = openEditor("Atmel", "AT24C02");
        new unnamed.FileLoadDialog(200, h, unnamed.DeviceMode.BASE).show();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Without a listener, Cancel still closes the dialog.
        assertTrue(!d.isShowing());
        new unnamed.FileLoadDialog(200, h, unnamed.DeviceMode.BASE).show();
        // Cancelling the second dialog must raise nothing. There is no other check.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.idle();
    }

    @Test
    public void searchFindsAPatternOfMoreThan127Bytes() {
        ConsoleTest.openChip("Atmel", "AT28C64");
        byte[] pattern = new byte[200];
        // Zeros are written over the 200 bytes from 300h, the same length as the all-zero pattern,
        // so the first match must be 300h.
        for (int i = 0; i < pattern.length; i++) ImageBuffers.buffers[0].put(0x300 + i, (byte) 0);
        ImageBuffers.store.setPattern(pattern);
        assertEquals(0x300, ImageBuffers.store.indexOf(0, 0));
    }

    @Test
    public void keypadIgnoresKeysWhileAButtonHasFocus() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        android.view.ViewGroup content = (android.view.ViewGroup) View.inflate(a, R.layout.dl106_search_buff, null);
        android.widget.Button button = new android.widget.Button(a);
        content.addView(button);
        a.setContentView(content);
        button.setFocusableInTouchMode(true);
        // The added Button holds focus, so keypad keys must not reach the search field.
        button.requestFocus();
        new unnamed.KeyboardHelper(a, R.id.w106_kbd_dialog_search, R.xml.hexkbd);
        android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys = org.robolectric.util.ReflectionHelpers
                .callInstanceMethod(a.findViewById(R.id.w106_kbd_dialog_search), "getOnKeyboardActionListener");
        // 'A' from the keypad must leave the field empty.
        keys.onKey('A', null);
        assertEquals("", ((EditText) a.findViewById(R.id.v106_edt_search_input)).getText().toString());
    }

    @Test
    public void bitOrganizedBankViewResetsItsSearch() {
        WPADeviceConsole c = ConsoleTest.openChip("Lattice", "GAL16V8").get();
        // A bit-organized chip's bank view is built directly, and resetting its search must
        // disable Find next.
        unnamed.HexView view = new unnamed.HexView(c, unnamed.DeviceMode.BASE);
        view.resetSearch();
        assertTrue(!view.findViewById(R.id.v02_imb_hexview_find_next).isEnabled());
    }
}
