/*
 * Drives a single chip-detection screen. The user picks an 8- or 16-pin placement and presses
 * test, and a background DetectThread sends a read-id request through the shared
 * ProgrammerManager, retrying once with one request byte changed when the reply id is all zero.
 * The thread hands its work to the UI only by posting messages to a main-thread Handler. The
 * handler disables the buttons, turns the reply's three id bytes into an integer, queries the
 * device database for that pin count, and fills the spinner. Select then launches the chosen
 * entry's activity, first closing the console activity when the screen was started with mode 1000.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import android.support.v4.content.ContextCompat;
import unnamed.ProgrammerManager;
import unnamed.Command;
import unnamed.UsbReadRequest;
import unnamed.Dialogs;
import unnamed.LogManager;
import unnamed.EntryList;
import unnamed.ToastHelper;
import unnamed.ByteUtils;
import unnamed.ScreenSize;
import unnamed.HexFormat;
import unnamed.FontSpan;

public final class WPATest25 extends Activity {
    private static final String TAG = "WPATest25";
    /**
     * Fetched once per class load and shared by every instance; doTest checks its state before
     * starting detection.
     */
    private static final ProgrammerManager chipManager = ProgrammerManager.getInstance();
    /**
     * Static, so it is shared across activity instances; message 2 clears it, message 3 sets it,
     * and onBackPressed reads it to refuse Back while a detection thread runs.
     */
    private static boolean actionsEnabled = true;

    /**
     * Filled from the intent extra in initViews; doSelect compares it with 1000.
     */
    private int mode = 0;
    private Button testButton;
    private Button exitButton;
    private Button selectButton;
    private TextView infoView;
    private ImageView placementImage;
    private RadioGroup pinGroup;
    private RadioButton pin8Button;
    private RadioButton pin16Button;
    private Spinner deviceSpinner;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Result of the last database query; its names fill the spinner in order, so a spinner
     * position indexes the same entry for getId.
     */
    private EntryList match;
    private LogManager logger;

    /**
     * Swaps the placement picture whenever the checked pin button changes, including changes made
     * in code by doChangePin; -1 arrives when the group is cleared and leaves the picture as it
     * is.
     */
    private RadioGroup.OnCheckedChangeListener pinListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup rgPinConfiguration, int checkedId) {
            switch (checkedId) {
                case -1:
                    //nothing selected
                    break;
                case R.id.v05_rbt_8pin:
                    placementImage.setImageResource(R.drawable.plc08);
                    break;
                case R.id.v05_rbt_16pin:
                    placementImage.setImageResource(R.drawable.plc10);
                    break;
            }
        }
    };


    /**
     * Built without a Looper argument while the activity is constructed on the main thread, so the
     * callback runs there. Code 3 does not re-enable select; only showDetectResult does that, and
     * only when a match was found.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 1:
                    showDetectResult((ByteBuffer) message.obj);
                    break;
                case 2:
                    testButton.setEnabled(false);
                    selectButton.setEnabled(false);
                    exitButton.setEnabled(false);
                    actionsEnabled = false;
                    break;
                case 3:
                    testButton.setEnabled(true);
                    exitButton.setEnabled(true);
                    actionsEnabled = true;
                    break;
            }
            return true;
    }});


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger = WPA9n.getLogger();
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.al05_detect_25);
        configureWindow();
        setTitle(buildTitle(R.string.a05_title));
        initViews();
    }

    private void initViews() {
        // Defaults to 0 when the extra is absent.
        mode = getIntent().getIntExtra(".HUD", 0);

        placementImage  = (ImageView) findViewById(R.id.v05_img_zif_placement);
        pinGroup = (RadioGroup) findViewById(R.id.v05_rgr_25_8_16_selector);
        pinGroup.setOnCheckedChangeListener(pinListener);
        infoView = (TextView) findViewById(R.id.v05_txt_info_pane);
        pin8Button = (RadioButton) findViewById(R.id.v05_rbt_8pin);
        pin16Button = (RadioButton) findViewById(R.id.v05_rbt_16pin);
        deviceSpinner   = (Spinner) findViewById(R.id.v05_spn_list_detected);
        // Not attached to the spinner here; showDetectResult sets it after each detection.
        spinnerAdapter  = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        testButton  = (Button) findViewById(R.id.v05_btn_25_chip_test);
        selectButton  = (Button) findViewById(R.id.v05_btn_25_chip_select);
        // Stays disabled until a detection finds at least one match, so doSelect never sees an
        // empty match.
        selectButton.setEnabled(false);
        exitButton  = (Button) findViewById(R.id.v05_btn_25_exit);
    }

    private void configureWindow() {
        // Only screens that fail the sw320dp check get a resized window: height is the resource
        // percent of the screen height, e.g. 80 on a 1920-pixel screen gives 0.80 × 1920 = 1536
        // pixels, and width wraps content.
        if (ScreenSize.isNotSw320dp()) {
            int screenHeight = ScreenSize.getHeight(this);
            ((TextView)getWindow().getDecorView().findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
            float percent = getResources().getInteger(R.integer.detect25_window_height_percent)/100.0f;
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (screenHeight * percent));
            // Keeps the detection window from closing when the user taps outside it.
            setFinishOnTouchOutside(false);
        }
    }

    private CharSequence buildTitle(int title_res) {
        // The title uses the bundled font at the themed title size, white on sw320dp screens and
        // main blue otherwise.
        return new FontSpan(this, "wpb.ttf", getResources().getInteger(R.integer.dialog_themed_window_title_size))
                .setColor(ContextCompat.getColor(this, !ScreenSize.isNotSw320dp() ? android.R.color.white : R.color.main_blue))
                .toSpannable(getString(title_res));
    }

    @Override
    public void onBackPressed() {
        if (actionsEnabled) {
            finish();
        } else {
            ToastHelper.showWarning(this, getString(R.string.toast_in_progress), Toast.LENGTH_SHORT);
        }
    }

    public void doTest(View v) {
        // Old entries are dropped before the state check, so a refused test also leaves the list
        // empty.
        spinnerAdapter.clear();
        logger.logPlain(HexFormat.joinLabels(R.string.a05_title, R.string.log_label_requested) + "...");

        // Detection needs the programmer in CONFIGURED state; otherwise the attempt is logged and
        // an error dialog is shown.
        if(chipManager.isState(ProgrammerManager.State.CONFIGURED)) {
            new DetectThread().start();
        } else {
            logger.logPlain(getString(R.string.logf_execute_op_failed, HexFormat.getString(R.string.a05_title)));
            Dialogs.showError(this, getString(R.string.dlg_w_not_operate_title), getString(R.string.dlg_w_not_operate_message));
        }
    }

    public void doExit(View v) {
        finish();
    }

    public void doSelect(View v) {
        ToastHelper.showInfo(this, R.string.toast_select_25_device, Toast.LENGTH_SHORT);

        // With mode 1000 the console activity is finished as well, so the launched activity takes
        // its place.
        if(mode == 1000) {
            Activity deviceConsole = WPADeviceConsole.getActivity();
            deviceConsole.finish();
        }
        // The spinner position maps straight into match because both come from the same query.
        WPA9n.launchActivity(this, match.getId(deviceSpinner.getSelectedItemPosition()));
        finish();
    }

    public void doChangePin(View v) {
        // Toggles to the other pin count; checking the other button also fires pinListener, which
        // sets the same picture again. No checked button (-1) leaves everything unchanged.
        switch (pinGroup.getCheckedRadioButtonId()) {
            case -1:
                break;
            case R.id.v05_rbt_8pin:
                placementImage.setImageResource(R.drawable.plc10);
                pin8Button.setChecked(false);
                pin16Button.setChecked(true);
                break;
            case R.id.v05_rbt_16pin:
                placementImage.setImageResource(R.drawable.plc08);
                pin8Button.setChecked(true);
                pin16Button.setChecked(false);
                break;
        }
    }

    private void showDetectResult(ByteBuffer result) {
        byte[]  temp;
        boolean sixteenPins = pin16Button.isChecked();
        // Takes reply bytes 2 to 5 and zeroes the fourth so only three id bytes count; read
        // little-endian, bytes 12 34 56 give 0x563412.
        temp = Arrays.copyOfRange(result.array(), 2, 6);
        temp[3] = 0;
        match = WPA9n.getDbHelper().queryDeviceEntries(sixteenPins, ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt());
        int len = match.size();

        logger.logDebug("...");

        // With no match the spinner holds a single placeholder entry and select stays disabled.
        if(len == 0) {
            logger.logDemo(R.string.log_detect25_no_matches);
            infoView.setText(getString(R.string.a05_unknown_device));
            spinnerAdapter.add(getString(R.string.a05_no_match));
        } else {
            // The first entry's value is turned back into three bytes and printed as spaced hex
            // for the log and the info text.
            temp = ByteUtils.int24ToBytes(match.getValue(0));
            String mfcidRepresentation = HexFormat.toHex(temp, ' ');
            String msg = "mfcid=0x[" + mfcidRepresentation + "]";
            logger.logUsbFormatted(R.string.logf_detect25_match, len, msg);
            String[] ids = match.getNames();
            spinnerAdapter.addAll(ids);
            infoView.setText(getString(R.string.a05_match, len, mfcidRepresentation));
        }

        // Attaching the adapter after filling it makes the spinner show the new list.
        deviceSpinner.setAdapter(spinnerAdapter);
        selectButton.setEnabled(len != 0);
    }

    /**
     * Callable from the detection thread; the handler applies the change on the main thread.
     */
    public void sendEnable() {
        handler.sendMessage(Message.obtain(handler, 3));
    }

    public void sendDisable() {
        handler.sendMessage(Message.obtain(handler, 2));
    }

    /**
     * The buffer travels in message.obj and is cast back in the handler.
     */
    public void sendResult(ByteBuffer result) {
        Message message = Message.obtain(handler, 1);
        message.obj = result;
        handler.sendMessage(message);
    }

    /**
     * Runs one detection in order: disable, request, optional retry, post result, enable. Because
     * the result is posted before the enable message, it is handled before the buttons come back.
     */
    class DetectThread extends Thread {
        private DetectThread() {}

        @Override
        public void run() {

            byte[] expected = new byte[] {0, 0, 0};

            sendDisable();
            // The eighth request byte is 1 when the 16-pin placement is chosen and 0 otherwise.
            Command c = new UsbReadRequest(new byte[]{(byte) 0xfc, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    (byte) (pin16Button.isChecked() ? 1 : 0), 0x00, 0x00}, 11);    // Read Id
            // An invalid first reply skips the result entirely, so the list stays as doTest left
            // it.
            if(c.isValid()) {
                ByteBuffer temp = c.toBuffer();
                // Reply bytes 2 to 4 are the three compared with all zero.
                byte[] tempBytes = Arrays.copyOfRange(temp.array(), 2, 5);

                // an all-zero id means nothing answered, retry with the alternate flag
                if(Arrays.equals(tempBytes, expected)) {
                    // The same request except that the ninth byte is 1.
                    c = new UsbReadRequest(new byte[]{(byte) 0xfc, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            (byte) (pin16Button.isChecked() ? 1 : 0), 0x01, 0x00}, 11);
                    // If the retry is invalid, the first, all-zero reply is still posted.
                    if(c.isValid()) {
                        temp = c.toBuffer();
                    }
                }
                sendResult(temp);
                c.reset();
            }

            // Reached after both valid and invalid reads, so the buttons come back either way.
            sendEnable();
        }
    }



}
