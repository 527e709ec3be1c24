/*
 * Dialog screen that sets up and runs the import of one file into the buffer. The caller passes a
 * FileEntry and a DeviceMode name as intent extras, and the user picks binary or Intel HEX, a
 * target region and a prefill mode. onCreate must run initViews before anything reads the target
 * buttons. It then takes the default file type from the .hex extension and the default target from
 * the mode. The order of the target radios gives a 0–4 index that countTargetsUpTo,
 * targetToFileIndex and updateOffsetFields share. doLoading hands the choices to a HexLoadTask,
 * runs it on the file and returns its checksum, error text and deltas to the caller through
 * setResult.
 */
package su.norlarel.wizardprog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import java.io.File;
import java.util.Locale;

import su.norlarel.wp.struct.ztc;
import su.norlarel.wp.widgets.TEditRangeView;

import android.support.v4.content.ContextCompat;
import unnamed.ConfigKey;
import unnamed.ChipConfig;
import unnamed.FileEntry;
import unnamed.HexLoadTask;
import unnamed.LoaderFactory;
import unnamed.DeviceMode;
import unnamed.ByteReader;
import unnamed.ToastHelper;
import unnamed.ScreenSize;
import unnamed.HexFormat;
import unnamed.FontSpan;
import unnamed.AddressRange;

/**
 * Import-file dialog.
 */
public final class WPAFileImport extends Activity
                                    implements CompoundButton.OnCheckedChangeListener,
                                                            RadioGroup.OnCheckedChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = "WPAFileImport";

    /**
     * The position of each id is its target index: all 0, base 1, data 2, extra 3, config 4. This
     * matches countTargetsUpTo and the targetButtons slots, and slots 1 onward line up with
     * DeviceMode ordinal plus one.
     */
    private static final int[] TARGET_RADIO_IDS = new int[] {
                                            R.id.v08_rbt_target_all,
                                            R.id.v08_rbt_target_base,
                                            R.id.v08_rbt_target_data,
                                            R.id.v08_rbt_target_extra,
                                            R.id.v08_rbt_target_config };

    private static final int TARGET_COUNT = TARGET_RADIO_IDS.length;

    private Spinner prefillSpinner;

    private RadioGroup targetSelector;
      /**
       * Parallel to TARGET_RADIO_IDS and filled by initViews. Slot 0, the all target, is shown
       * only for the PIC family and enabled only while the hex type is checked.
       */
      private RadioButton[] targetButtons = new RadioButton[TARGET_COUNT];

    private RadioGroup filetypeSelector;

    private Button okButton;
    private Button exitButton;

    private ProgressBar progressBar;
    private TextView progressPhaseInfo;
    private TEditRangeView bufferOffsetView;
    private TEditRangeView fileOffsetView;

    /**
     * Set by updateOffsetFields for the base, data and extra targets, and handed to the loader
     * only for those targets. Choosing config leaves the last values in place but they are not
     * passed on.
     */
    private AddressRange bufferRange;
    private AddressRange fileRange;

    private FileEntry fileInfo;
    private File file;

    // lock from closing on progress
    private boolean canExit = true;


    /**
     * The intent must carry both extras, and the .target string must name a DeviceMode constant or
     * valueOf throws. Example: a mode whose ordinal is 1 gives initIdIndex 2, so the data button
     * is checked, unless the file is hex on a PIC part, which forces index 0 (all).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int initIdIndex = 1;
        RadioButton binaryFileButton = null;
        RadioButton hexFileButton = null;
        int menuIndex;
        Intent src;

        // The theme is applied before super.onCreate and setContentView, which is when Android
        // expects a theme to be set.
        ScreenSize.applyTheme(this, R.style.Fullscreen320Theme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.al08_file_import);

        setupDialogWindow();
        setTitle(buildTitle(R.string.a08_title));

        initViews();

        // initialize
        src = getIntent();

        fileInfo = (FileEntry) src.getSerializableExtra(getPackageName() + ".file");
        file = new File(fileInfo.getFile().getAbsolutePath());

        menuIndex = DeviceMode.valueOf(src.getStringExtra(getPackageName() + ".target")).ordinal();
        initIdIndex += menuIndex;

        // Listeners go on before the hex button is checked below, so that check runs
        // onCheckedChanged and enables the all target.
        binaryFileButton = (RadioButton) findViewById(R.id.v08_rbt_file_bin);
        hexFileButton = (RadioButton) findViewById(R.id.v08_rbt_file_hex);
        binaryFileButton.setOnCheckedChangeListener(this);
        hexFileButton.setOnCheckedChangeListener(this);

        // hex-default: from file type
        if (0 == populateFileInfo()) {
            hexFileButton.setChecked(true);
        }

        if (hexFileButton.isChecked() && ByteReader.isPicFamily()) {
            // hex file on pic: target all
            initIdIndex = 0;
        }
        //
        ((Spinner) findViewById(R.id.v08_spn_data_place_mode)).setEnabled(false);
        // Refreshes the labels and visibility of the per-mode target buttons before the initial
        // target is checked.
        updateTargetButtons();
        // A binary file on a PIC part cannot target all, so that button is disabled.
        if (binaryFileButton.isChecked() && ByteReader.isPicFamily()) {
            targetButtons[0].setEnabled(false);
        }

        // initial
        targetSelector.check(TARGET_RADIO_IDS[initIdIndex]);

        // Checking the initial id already fired the button listener. Here menuIndex is reused for
        // the file index, which is 0–2 for base, data and extra and -1 for all or config, so
        // offsets are filled only for those three targets.
        if (0 <= (menuIndex = targetToFileIndex(targetSelector.getCheckedRadioButtonId()))) {
            updateOffsetFields(menuIndex);
        }

        // The offset editors only display the computed ranges; doLoading reads the range fields,
        // not these views.
        bufferOffsetView.setActive(false);
        fileOffsetView.setActive(false);
    } /* onCreate() */


    /**
     * Maps each DeviceMode to button ordinal plus one. Disabled modes are hidden with GONE and
     * enabled ones take the mode label. The config button keeps its layout text and is shown only
     * when the current chip config has a non-zero CONFIG_BYTES unit count. Slot 0 is left to
     * initViews.
     */
    private void updateTargetButtons() {
        int id;

        for (DeviceMode x : DeviceMode.values()) {
            id = x.ordinal() + 1;
            boolean show = x.isEnabled();
            if (show) {
                if (!x.equals(DeviceMode.CONFIG)) {
                    targetButtons[id].setText(x.getLabel());
                } else {
                    show = 0 != ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                }
            }
            targetButtons[id].setVisibility(
                    show  ? RadioButton.VISIBLE : RadioButton.GONE
                    );
        }
    }

    /**
     * Binds the views and listeners; onCreate needs this done before it touches targetButtons or
     * the selectors. The phase label blinks for the life of the activity and starts empty, and the
     * prefill spinner defaults to position 1.
     */
    private void initViews() {
        okButton = (Button) findViewById(R.id.v08_btn_ok);
        exitButton = (Button) findViewById(R.id.v08_btn_exit);

        progressBar = (ProgressBar) findViewById(R.id.v08_pgb_import_progress);
        progressPhaseInfo = (TextView) findViewById(R.id.v08_txt_progress_phase_info);

        Animation blink = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.blink);
        progressPhaseInfo.startAnimation(blink);
        progressPhaseInfo.setText("");

        bufferOffsetView = (TEditRangeView) findViewById(R.id.w08_edt_buffer_offset);
        fileOffsetView = (TEditRangeView) findViewById(R.id.w08_edt_file_offset);

        prefillSpinner = (Spinner) findViewById(R.id.v08_spn_prefill_mode);
        prefillSpinner.setSelection(1);

        // init listeners
        for (int i = 0; i < TARGET_COUNT; i++) {
            // Each target button gets the CompoundButton listener, which fills the offset fields
            // when a target is picked.
            targetButtons[i] = (RadioButton) findViewById(TARGET_RADIO_IDS[i]);
            targetButtons[i].setOnCheckedChangeListener(this);
        }

        targetSelector = (RadioGroup) findViewById(R.id.v08_rgr_target_selector);
        targetSelector.setOnCheckedChangeListener(this);

        filetypeSelector = (RadioGroup) findViewById(R.id.v08_rgr_filetype_selector);
        filetypeSelector.setOnCheckedChangeListener(this);

        targetButtons[0].setVisibility((ByteReader.isPicFamily()
                                ? RadioButton.VISIBLE
                                : RadioButton.GONE));
    }

    /**
     * Applies only on screens where isNotSw320dp holds. The width wraps content, the height is 85%
     * of the ScreenSize height (1000 px gives 850), and touching outside no longer closes the
     * dialog.
     */
    private void setupDialogWindow() {
        if (ScreenSize.isNotSw320dp()) {
            int height = ScreenSize.getHeight(this);
            getWindow().setLayout(LayoutParams.WRAP_CONTENT, (int)(0.85f * height));
            setFinishOnTouchOutside(false);
        }
    }

    /**
     * Shows the entry's location and name. Returns 0 when the file name ends in .hex in any letter
     * case and -1 otherwise; onCreate checks the hex button only on 0.
     */
    private int populateFileInfo() {
        ((TextView) findViewById(R.id.v08_txt_directory)).setText(fileInfo.getLocation());
        ((TextView) findViewById(R.id.v08_txt_filename)).setText(fileInfo.getName());

        return file.getName().toLowerCase(Locale.getDefault()).endsWith(".hex")
                ? 0
                : -1;
    }

    /**
     * Uses the bundled wpb.ttf font at the themed size, blue on screens where isNotSw320dp holds
     * and white otherwise.
     */
    private CharSequence buildTitle(int id) {
        return new FontSpan( this,
                "wpb.ttf", getResources().getInteger(R.integer.dialog_themed_window_title_size))
            .setColor(ContextCompat.getColor(this,
                    (ScreenSize.isNotSw320dp()
                        ? R.color.main_blue
                        : android.R.color.white)))
            .toSpannable(getString(id));
    }

    /**
     * While a load runs (canExit false), back only shows a warning toast; otherwise it cancels the
     * same way the exit button does.
     */
    @Override
    public void onBackPressed() {
        if (canExit) {
            doExit(null);
        } else {
            ToastHelper.showWarning(this, R.string.toast_in_progress, Toast.LENGTH_SHORT);
        }

    }


    /**
     * Cancels with extra cs set to -1, so the caller gets no checksum. doLoading also lands here
     * when no task can be created.
     */
    public void doExit(View v) {
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("cs", -1));
        finish();
    }


    /**
     * target is the 0–4 radio index, place is the prefill spinner position, and fileType is 1 for
     * hex and 0 otherwise. canExit is cleared first so back cannot close the dialog mid-load. It
     * is set back only on the early return, because a finished task ends the activity.
     */
    public void doLoading(View v) {
        final int target = countTargetsUpTo(targetSelector.getCheckedRadioButtonId());
        final int place = prefillSpinner.getSelectedItemPosition();
        final int fileType = fileTypeOf(filetypeSelector.getCheckedRadioButtonId());

        StringBuilder logLine;

        canExit = false;

        logLine = new StringBuilder(HexFormat.joinLabels(R.string.label_loading, R.string.log_label_mode));
        logLine.append(": ");
        switch (fileType) {
        case 1:
            logLine.append(getString(R.string.label_intel_hex).toLowerCase(Locale.getDefault()));
            break;
        case 0:
            logLine.append(getString(R.string.label_binary).toLowerCase(Locale.getDefault()));
            break;
        default:
            canExit = true;
            return;
        }

        // The chosen file type, lower-cased, goes to the shared session log before loading starts.
        WPA9n.getLogger().logPlain(logLine.toString());


        LoaderFactory loaderFactory = LoaderFactory.attach(this);
        loaderFactory.bindProgress(progressBar, new View[] { okButton, exitButton });
        // Ranges are handed to the factory only for base, data and extra; for all and config it
        // gets none.
        if (0 <= targetToFileIndex(targetSelector.getCheckedRadioButtonId())) {
            loaderFactory.setSources(fileRange, bufferRange);
        }

        // A null task sends the dialog out through doExit as a cancel.
        HexLoadTask task = loaderFactory.create(fileType, place, target);

        if (null != task) {
            // Runs when the task finishes. tg and ft are added only when the checksum is not -1,
            // and ms only for non-empty error text; dl and cs are always set. The result code is
            // RESULT_OK in every case.
            task.setResultListener(new HexLoadTask.ResultListener() {
                @Override
                public void onResult(long checksum, String errorText, long[] delta) {
                    progressPhaseInfo.setText("");

                    Intent payload = new Intent();

                    if (-1 != checksum) {
                        payload.putExtra("tg", target);
                        payload.putExtra("ft", fileType);
                    }

                    if (!errorText.isEmpty()) {
                        payload.putExtra("ms", errorText);
                    }

                    payload.putExtra("dl", delta);

                    payload.putExtra("cs", checksum);

                    setResult(Activity.RESULT_OK, payload);
                    finish();
                }
            });

            // Phase 0 gives "[1/2] " plus the decoding label plus "...", and phase 1 gives "[2/2]
            // " with the loading label. The number goes after the bracket and the label at offset
            // 6, just before the dots; any other phase clears the text.
            task.setProgressListener(new HexLoadTask.ProgressListener() {
                @Override
                public void onProgress(int phase) {
                    StringBuilder str = new StringBuilder("[/2] ...");
                    str.insert(1, phase + 1);

                    switch (phase) {
                    case 0:
                        str.insert(6, getString(R.string.label_decoding));
                        break;
                    case 1:
                        str.insert(6, getString(R.string.label_loading));
                        break;
                    default:
                        str.setLength(0);
                    }

                    progressPhaseInfo.setText(str.toString());
                }
            });

            task.execute(file);

        }
        else {
            doExit(null);
        }

    } /* doLoading() */


    /**
     * Any change on the binary button moves a checked all target to base, and the all button is
     * enabled only while hex is checked. For targets, the fall-through counts extra 2, data 1,
     * base 0, the same index targetToFileIndex yields. Only the newly checked button refills the
     * offsets, and config blanks both fields.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = 0;

        switch (buttonView.getId()) {
        case R.id.v08_rbt_file_bin:
            if (targetButtons[0].isChecked()) {
                targetSelector.check(TARGET_RADIO_IDS[1]);
            }
            targetButtons[0].setEnabled(!isChecked);
            break;
        case R.id.v08_rbt_file_hex:
            targetButtons[0].setEnabled(isChecked);
            break;
        case R.id.v08_rbt_target_all:
            // offset not used
            break;
        case R.id.v08_rbt_target_extra:
            ++index;
        case R.id.v08_rbt_target_data:
            ++index;
        case R.id.v08_rbt_target_base:
            if (isChecked) {
                updateOffsetFields(index);
            }
            break;
        case R.id.v08_rbt_target_config:
            if (isChecked) {
                bufferOffsetView.setText("");
                fileOffsetView.setText("");
            }
            break;
        default:
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == targetSelector) {
        } else if (group == filetypeSelector) {
        }
    }

    /**
     * Turns a checked id into the index updateOffsetFields takes: base 0, data 1, extra 2. All,
     * config or an unknown id give -1.
     */
    private int targetToFileIndex(int checkedId) {
        int i = countTargetsUpTo(checkedId);
        return 0 != i && 4 != i ? i - 1 : -1;
    }

    /**
     * The buffer start is the mode size minus 2 when feature flag 31 is set, otherwise minus
     * 1. The file range ends at the last byte, so a 1024-byte file gives 1023.
     */
    private void updateOffsetFields(int targetIndex) {
        // The 0–2 index selects the mode whose size sets the buffer start.
        int base = DeviceMode.ofIndex(targetIndex)
                    .getSize() - (ztc.b(31) ? 2 : 1);

        // On the CNF08 chip the buffer range also gets 1 << 17 (131072) as its first argument.
        if (ChipConfig.findByCurrentId().equals(ChipConfig.CNF08)) {
            bufferRange = new AddressRange(1 << 17, base, 32);
        } else {
            bufferRange = new AddressRange(base, 32);
        }

        // An empty file gives -1 here, since its length is 0.
        fileRange =  new AddressRange((int) (file.length() - 1L), 32);

        bufferOffsetView.setText(bufferRange.format(AddressRange.Marker.OPER_START));
        fileOffsetView.setText(fileRange.format(AddressRange.Marker.OPER_START));
    }

    /**
     * The fall-through counts how far the id sits from all: config 4, extra 3, data 2, base 1, all
     * 0. Any other id, including -1 for no selection, also gives 0.
     */
    private int countTargetsUpTo(int checkedId) {
        int i = 0;

        switch (checkedId) {
        case R.id.v08_rbt_target_config:
            ++i;
        case R.id.v08_rbt_target_extra:
            ++i;
        case R.id.v08_rbt_target_data:
            ++i;
        case R.id.v08_rbt_target_base:
            ++i;
        case R.id.v08_rbt_target_all:
            ;
        }

        return i;
    }

    /**
     * No selection (-1) or any other id counts as binary, so only the hex button yields 1.
     */
    private int fileTypeOf(int checkedId) {
        return checkedId != R.id.v08_rbt_file_hex
                    ? 0    // bin
                    : 1;
    }

} /* class */
