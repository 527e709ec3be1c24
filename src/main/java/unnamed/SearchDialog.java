/*
 * Asks for a hex search pattern in a dialog titled with the device mode's label, pre-filled with
 * the pattern already held by ImageBuffers.store. A custom hex keyboard is attached to the input
 * field, and a MaxLengthWatcher caps the text at 16 characters. Cancel, back, or OK with empty
 * text report -1 to the ValueCallback under the request code; OK with text reports a RangeResult
 * carrying the text padded to even length and the mode ordinal. Every button path calls the
 * listener, so setResultListener must be called before the dialog is answered.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wizardprog.mobile.R;

public final class SearchDialog {

    private static final String TAG = "iw";

    private int requestCode;
    private Activity activity;
    private DeviceMode mode;
    /**
     * Set only through setResultListener; the constructor leaves it null.
     */
    private ValueCallback resultListener;

    public SearchDialog(int requestCode, Activity activity, DeviceMode mode) {
        this.requestCode = requestCode;
        this.activity = activity;
        this.mode = mode;
        this.resultListener = null;
    }

    public void show() {

        boolean fallback;
        DialogBuilder alert = new DialogBuilder(activity,
                        AlertDialog.THEME_HOLO_DARK,
                        DialogStyle.TITLE_CENTER);

        View view;

        // If the layout cannot be inflated, a bare TextView becomes the dialog view and fallback
        // makes the code below create its own EditText instead of looking one up.
        try {
            view = View.inflate(activity, R.layout.dl106_search_buff,
                    (ViewGroup) activity.findViewById(R.id.rv106_dialog_search));
            fallback = false;
        } catch (InflateException e) {
            fallback = true;
            view = new TextView(activity);
        }

        String init = "";

        // getPattern throws NoPatternException when nothing is stored, so init stays empty.
        try {
            init = HexFormat.toHexString(ImageBuffers.store.getPattern());
        } catch (PatternSearch.NoPatternException e) {
            // no stored pattern yet, start with an empty input
        }

        final SpannableStringBuilder sbuff = new SpannableStringBuilder(init);
        CalcKeyboardController mKbdManager = new CalcKeyboardController(
                activity, view,
                R.id.w106_kbd_dialog_search,
                R.xml.hexkbd);

        final EditText input;
        if (fallback) {
            input = new EditText(activity);
        } else {
            input = (EditText) view.findViewById(R.id.v106_edt_search_input);
        }

        mKbdManager.attachTo(input);
        input.setText(sbuff);

        alert.setTitleColor(R.color.bright_blue)
             .setTitleString(activity.getString(R.string.dlg_search_title_tpl, mode.getLabel()))
             .setCancelable(true)
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface _D) {
                    resultListener.onResult(requestCode, -1);
                }
            })
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _D, int _I) {
                    resultListener.onResult(requestCode, -1);
                }
            })
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _D, int _I) {
                    String inputText = input.getText().toString();
                    // OK with empty text also clears the store's ready flag before reporting -1;
                    // cancel and back leave the flag as it was.
                    if (inputText.isEmpty()) {
                        ImageBuffers.store.setReady(false);
                        resultListener.onResult(requestCode, -1);
                    } else {
                        // An odd digit count gets a leading zero so the text splits into whole hex
                        // pairs; for example "ABC" becomes "0ABC", two bytes.
                        String value = ((inputText.length() & 1) != 0)
                                        ? "0" + inputText
                                        : inputText;

                        // Range start and end are sent as -1; only the pattern text and the mode
                        // ordinal carry information.
                        resultListener.onResult(requestCode, new RangeResult(-1, -1, value, mode.ordinal()));
                    }
                }
            })
             .setView(view);

        AlertDialog dialog = alert.create();

        // Added after setText, so the pre-filled stored pattern is not checked by the watcher even
        // if it is longer than 16 characters.
        input.addTextChangedListener(new MaxLengthWatcher(input));

        alert.present(dialog);
    }

    public void setResultListener(ValueCallback listener) {
        resultListener = listener;
    }

    /**
     * Rolls back any edit that leaves more than 16 characters: beforeTextChanged saves the text
     * while it is still within the limit, and afterTextChanged restores it and plays a click when
     * the limit is exceeded.
     */
    class MaxLengthWatcher implements TextWatcher {

        private String previousText;
        private EditText editText;

        MaxLengthWatcher(EditText _W) {
            editText = _W;
        }

        private boolean isWithinLimit(CharSequence _S) {
            int length = _S.toString().length();
            // Counts characters, so 16 hex digits, that is 8 bytes, is the longest text accepted.
            return ((length >= 0) && (length <= 16));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Reset to empty first, so if the text is already over the limit, a rejected edit
            // clears the field instead of restoring it.
            previousText = "";
            if (isWithinLimit(s)) {
                previousText = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isWithinLimit(s)) {
                // setText here fires this watcher again; the restored text is within the limit, so
                // the nested call does not roll back.
                editText.setText(previousText);
                SoundEffects.play(SoundEffects.CLICK);
            }
            // Cleared after each edit; beforeTextChanged sets it again before the next one.
            previousText = null;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
