/*
 * Shows a dialog for saving a device buffer to a file: the user edits a file name, picks the
 * buffer in a spinner, and chooses binary or Intel HEX with radio buttons. The constructor builds
 * the default name and the spinner labels. show() wires the views and replaces the OK handler
 * after the dialog appears, so an empty name keeps the dialog open. setFormat, replaceExtension
 * and replaceBufferName keep the typed name in step with the format and the spinner by rewriting
 * it in place. setListener must be called before the user acts, since the callbacks call the
 * listener without a null check.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.ArrayList;
import java.util.List;

public final class FileSaveDialog implements AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener {
    
    private static final String TAG = "iq";
    private int dialogId;
    private Activity activity;
    private EditText fileNameField;
    private Spinner bufferSpinner;
    private AlertDialog dialog;
    private TextView errorText;
    private ValueCallback listener;
    private String title;
    private String errorMessage;
    private String fileName;
    private String format;
    /**
     * Index of the constructor's mode among the enabled modes, used as the first spinner
     * selection.
     */
    private int initialPosition;
    /**
     * Buffer position remembered while the spinner shows only the single all-buffers entry, or -1
     * otherwise.
     */
    private int savedPosition;
    private List<String> bufferNames;
    private List<String> allNames;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * True while the spinner holds allNames, so position 0 stands for the whole device and the
     * name uses "FULL".
     */
    private boolean fullMode;
    
    public FileSaveDialog(final int id, final Activity host, final DeviceMode mode) {
        dialogId = id;
        activity = host;
        listener = null;
        fullMode = false;
        title = activity.getString(R.string.dlg_file_save_title);
        errorMessage = activity.getString(R.string.dlg_file_save_error);
        // Strips every character outside letters, digits, '-', '_', '@' and '.', the same set the
        // name watcher accepts, so the default name passes it; e.g. "AB 12/C" becomes "AB12C" and
        // then "AB12C-" plus the mode plus ".bin".
        fileName = ByteReader.getFullName().replaceAll("[^a-zA-Z0-9-_@.]", "");
        fileName = fileName + "-" + mode.toString() + ".bin";
        // Format token placed in the result string; binary by default to match the ".bin" default
        // name.
        format = "BIN$";
        initialPosition = 0;
        savedPosition = -1;
        bufferNames = new ArrayList<>();
        allNames = new ArrayList<>();
        allNames.add(activity.getString(R.string.dlg_file_save_all));
        int index = 0;
        // index advances once per enabled mode, whether or not a label was added for it.
        for (DeviceMode setMode : DeviceMode.getEnabledSet()) {
            if (!setMode.equals(DeviceMode.CONFIG)) {
                bufferNames.add(setMode.getLabel());
            } else {
                ChipConfig config = ChipConfig.findByCurrentId();
                // The config entry is listed only when the current chip has config bytes.
                if (config.getUnitCount(ConfigKey.CONFIG_BYTES) != 0) {
                    bufferNames.add(HexFormat.getString(R.string.label_config_fuse));
                }
            }
            if (setMode.equals(mode)) {
                initialPosition = index;
            }
            index++;
        }
        // The adapter starts empty; show() fills it with the buffer names.
        spinnerAdapter = new ArrayAdapter<>(activity, R.layout.wl99_spinner_dark, new ArrayList<String>());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    
    public void show() {
        DialogBuilder dialogBuilder = new DialogBuilder(activity, AlertDialog.THEME_HOLO_DARK, DialogStyle.TITLE_CENTER);
        View content = null;
        boolean useStub = false;
        try {
            content = View.inflate(activity, R.layout.dl103_file_save, (ViewGroup) activity.findViewById(R.id.rv103_dialog_filesave));
            errorText = content.findViewById(R.id.v103_txt_filesave_error);
        } catch (InflateException ex) {
            useStub = true;
            errorText = new TextView(activity);
            content = errorText;
        }
        bufferSpinner = useStub ? new Spinner(activity) : content.findViewById(R.id.v103_spn_buffer_to_save);
        fileNameField = useStub ? new EditText(activity) : content.findViewById(R.id.v103_edt_filename);
        fileNameField.setText(fileName);
        RadioButton binaryRadio = useStub ? new RadioButton(activity) : content.findViewById(R.id.v103_rbt_binary);
        RadioButton intelHexRadio = useStub ? new RadioButton(activity) : content.findViewById(R.id.v103_rbt_intelhex);
        // Both radios share this object as listener; onCheckedChanged acts only on the one
        // becoming checked.
        binaryRadio.setOnCheckedChangeListener(this);
        intelHexRadio.setOnCheckedChangeListener(this);
        bufferSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter.addAll(bufferNames);
        spinnerAdapter.notifyDataSetChanged();
        bufferSpinner.setSelection(initialPosition);
        // The selection listener is attached after the initial position is set.
        bufferSpinner.setOnItemSelectedListener(this);
        dialogBuilder.setTitleColor(R.color.bright_blue)
        .setTitleString(title)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                hideKeyboard(fileNameField);
                listener.onResult(dialogId, -1);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                hideKeyboard(fileNameField);
                listener.onResult(dialogId, -1);
            }
        })
        .setPositiveButton(android.R.string.ok, null)
        .setView(content);
        dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialog) {
                Button okButton = FileSaveDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        String inputName = fileNameField.getText().toString();
                        if (inputName.isEmpty()) {
                            SoundEffects.play(SoundEffects.CLICK);
                            errorText.setText(activity.getString(R.string.dlg_file_save_no_file));
                            errorText.setVisibility(View.VISIBLE);
                        } else {
                            hideKeyboard(fileNameField);
                            String modePrefix = "";
                            // PIC-family chips saved as HEX always use the "ALL$" prefix
                            // regardless of the spinner; otherwise the prefix is the enum name of
                            // the selected mode. E.g. mode X in binary sends "X$BIN$name.bin".
                            if (ByteReader.isPicFamily() && format.equals("HEX$")) {
                                modePrefix = "ALL$";
                            } else {
                                int bufferIndex = bufferSpinner.getSelectedItemPosition();
                                DeviceMode bufferMode = DeviceMode.ofEnabledIndex(bufferIndex);
                                modePrefix = bufferMode.name() + "$";
                            }
                            listener.onResult(dialogId, modePrefix + format + inputName);
                            // The overriding handler must dismiss the dialog itself.
                            FileSaveDialog.this.dialog.dismiss();
                        }
                    }
                });
            }
        });
        // The watcher is added after the default name was set, so that text is not checked by it.
        fileNameField.addTextChangedListener(new FileNameWatcher(fileNameField));
        fileNameField.requestFocus();
        dialogBuilder.present(dialog);
    }
    
    public void setListener(final ValueCallback newListener) {
        listener = newListener;
    }
    
    /**
     * Switching to HEX with all true turns "chip-X.bin" into "chip-X.hex", remembers the spinner
     * position, shows only the all entry, and renames to "chip-FULL.hex". Switching back to binary
     * restores the saved position and puts that mode's name back in place of "FULL".
     */
    private void setFormat(final String newFormat, final boolean all) {
        format = newFormat;
        final String oldExt = newFormat.equals("BIN$") ? ".hex" : ".bin";
        final String newExt = newFormat.equals("BIN$") ? ".bin" : ".hex";
        replaceExtension(oldExt, newExt);
        int selectedIndex = bufferSpinner.getSelectedItemPosition();
        // Coming back from all mode, the spinner sits at 0 of the single entry, so the remembered
        // position is used instead.
        if (savedPosition != -1) {
            selectedIndex = savedPosition;
        }
        spinnerAdapter.clear();
        fullMode = false;
        if (all) {
            spinnerAdapter.addAll(allNames);
            fullMode = true;
            savedPosition = selectedIndex;
            selectedIndex = 0;
            replaceBufferName("FULL");
        } else {
            savedPosition = -1;
            spinnerAdapter.addAll(bufferNames);
            DeviceMode bufferMode = DeviceMode.ofEnabledIndex(selectedIndex);
            replaceBufferName(bufferMode.toString());
        }
        spinnerAdapter.notifyDataSetChanged();
        bufferSpinner.setSelection(selectedIndex);
    }
    
    /**
     * Reads the current text; if it already ends in newExt nothing changes, otherwise a trailing
     * oldExt is removed and newExt appended, e.g. "a.bin" becomes "a.hex" and "a.txt" becomes
     * "a.txt.hex".
     */
    private void replaceExtension(final String oldExt, final String newExt) {
        fileName = fileNameField.getText().toString();
        if (!fileName.endsWith(newExt)) {
            if (fileName.endsWith(oldExt)) {
                final int lastDotIndex = fileName.lastIndexOf(oldExt);
                fileName = fileName.substring(0, lastDotIndex);
            }
            fileName = fileName + newExt;
            fileNameField.setText(fileName);
        }
    }
    
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Unchecking events are ignored, so each radio switch runs setFormat once, for the button
        // that became checked.
        switch (buttonView.getId()) {
            case R.id.v103_rbt_binary: {
                if (isChecked) {
                    setFormat("BIN$", false);
                    break;
                }
                break;
            }
            case R.id.v103_rbt_intelhex: {
                if (isChecked) {
                    // On PIC-family chips HEX saves the whole device, so the spinner switches to
                    // all mode.
                    setFormat("HEX$", ByteReader.isPicFamily());
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Replaces every occurrence of the first enabled mode name found in the text, checking modes
     * in enabled-set order; if none is found, "FULL" is replaced instead. E.g. "chip-FULL.hex"
     * with "X" gives "chip-X.hex". setText passes the result through the name watcher.
     */
    private void replaceBufferName(final String newName) {
        fileName = fileNameField.getText().toString();
        boolean modeExists = false;
        for (DeviceMode mode : DeviceMode.getEnabledSet()) {
            if (fileName.contains(mode.toString())) {
                fileName = fileName.replace(mode.toString(), newName);
                modeExists = true;
                break;
            }
        }
        if (!modeExists && fileName.contains("FULL")) {
            fileName = fileName.replace("FULL", newName);
        }
        fileNameField.setText(fileName);
    }
    
    private void hideKeyboard(final EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
    
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        fileName = fileNameField.getText().toString();
        String bufferName;
        // Position 0 means the whole device only while the spinner is in all mode; otherwise the
        // position maps to an enabled mode.
        if (position == 0 && fullMode) {
            bufferName = "FULL";
        } else {
            DeviceMode mode = DeviceMode.ofEnabledIndex(position);
            bufferName = mode.toString();
        }
        replaceBufferName(bufferName);
    }
    
    public void onNothingSelected(final AdapterView<?> parent) {
    }
    
    //
    // Simple text watcher to allow only valid characters in a file name
    //
    
    class FileNameWatcher implements TextWatcher {
        
        /**
         * Last valid text, captured before each edit and restored when the edit leaves the name
         * invalid.
         */
        private String previousText;
        private EditText editText;
        
        FileNameWatcher(final EditText edit) {
            editText = edit;
        }
        
        /**
         * Valid names have at most 50 characters, do not start with '-', and use only letters,
         * digits, '-', '_', '@' and '.'; the empty name passes.
         */
        private boolean isValidName(final CharSequence text) {
            boolean valid = false;
            if (text.toString().length() > 50) {
                return false;
            }
            if (text.length() == 0 || text.charAt(0) != '-') {
                if (text.toString().matches("[a-zA-Z0-9-_@.]*")) {
                    valid = true;
                }
            }
            return valid;
        }
        
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Left empty when the text before the edit was already invalid, so an invalid edit
            // then clears the field.
            previousText = "";
            if (isValidName(s)) {
                previousText = s.toString();
                errorText.setVisibility(View.INVISIBLE);    // hide error message when correct input is entered again
            }
        }
        
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
        
        @Override
        public void afterTextChanged(final Editable s) {
            if (!isValidName(s)) {
                // setText re-enters this watcher with the restored text, and that nested pass
                // hides the error; the lines after it show it again, so their order matters.
                editText.setText(previousText);
                SoundEffects.play(SoundEffects.CLICK);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(errorMessage);
                // Moves the cursor to the end, since setText would otherwise leave it at the
                // start.
                editText.setSelection(editText.getText().length());
            } else {
                errorText.setVisibility(View.INVISIBLE);
            }
            // Cleared after each edit; beforeTextChanged sets it again before the next one.
            previousText = null;
        }
    }
    
    
}
