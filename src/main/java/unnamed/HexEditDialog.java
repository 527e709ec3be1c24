/*
 * Lets the user retype one end of an AddressRange in a hex dialog and writes the accepted value
 * back to the field it came from. show trims the field's text, builds the dialog and installs the
 * OK handler, which stores the value in the range before checking it. An out-of-range value leaves
 * the dialog open with an error, and a cyclic range offers an aligned end that a second OK
 * accepts. Cancelling puts the field's earlier value back into the range. InputRangeWatcher limits
 * typing to the range's bounds and drops the pending alignment state on any edit.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import su.norlarel.wp.widgets.TEditRangeView;

import unnamed.AddressRange.Marker;

/**
 * Edits one end of a AddressRange through an existing field. Only a start field whose exact class is
 * TEditRangeView sets the start; any other field, subclasses included, sets the end.
 */
public final class HexEditDialog {
    private TextView errorView;

    private AlertDialog dialog;

    private Activity activity;

    private String title;

    private AddressRange range;

    private EditText field;

    /**
     * The field's own Editable, not a copy. Cancel parses it to undo what OK stored in the range.
     */
    private Editable original;

    private boolean isStartField;

    /**
     * Set when a cyclic range rejected the value. The next OK then accepts without checking again,
     * and any edit clears it.
     */
    private boolean hasAlignError;

    public HexEditDialog(Activity activity, String title, EditText field, AddressRange range) {
        this.activity = activity;
        this.field = field;
        this.range = range;
        this.isStartField = field.getClass().equals(TEditRangeView.class) && ((TEditRangeView) field).isStartField();
        this.hasAlignError = false;
        this.title = title;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        View v;
        EditText input;
        Editable editable;
        CalcKeyboardController keyboard;
        DialogBuilder builder;
        TextView limitsView, noteView;
        boolean stubFlag = false;

        // Strip leading zeros from the field text
        editable = original = field.getText();
        // The pattern keeps a lone 0: 000A becomes A and 0000 becomes 0. The change is made in the
        // field's own Editable, so the field shows the trimmed text too.
        String _s = editable.toString().replaceFirst("^0+(?!$)", "");
        editable.clear();
        editable.append(_s);

        builder = new DialogBuilder(activity, AlertDialog.THEME_HOLO_DARK, DialogStyle.TITLE_CENTER);

        try {
            v = View.inflate(activity,
                    R.layout.dl101_hexedit, (ViewGroup)
                    activity.findViewById(R.id.rv101_dialog_hexedit));
            limitsView = (TextView) v.findViewById(R.id.v101_txt_hexedit_limits);
            noteView = (TextView) v.findViewById(R.id.v101_txt_hexedit_note);
            this.errorView = (TextView) v.findViewById(R.id.v101_txt_hexedit_error);
        } catch (InflateException ie) {
            limitsView = new TextView(activity);
            v = limitsView;
            noteView = limitsView;
            this.errorView = limitsView;
            stubFlag = true;
        }

        // Two blank lines kept invisible reserve the error area's height, since an invisible view
        // still takes its space in the layout.
        this.errorView.setText("\n\n");
        this.errorView.setVisibility(View.INVISIBLE);

        keyboard = new CalcKeyboardController(activity, v, R.id.w101_kbd_dialog_hexedit, R.xml.hexkbd);
        keyboard.setCalculator(range);
        input = stubFlag ? new EditText(activity) : (EditText) v.findViewById(R.id.v101_edt_hexedit_input);
        keyboard.attachTo(input);

        // Show the allowed range
        limitsView.setText(activity.getString(R.string.dlg_input_rng_info_tpl,
                range.format(isStartField ? Marker.TRUE_START : Marker.OPER_START),
                range.format(isStartField ? Marker.OPER_END : Marker.TRUE_END)));

        if (this.range.isCyclic()) {
            noteView.setText(activity.getString(R.string.dlg_input_rng_note_tpl,
                    HexFormat.toHex(range.getPeriod(), "", true)));
            noteView.setVisibility(View.VISIBLE);
        }

        input.setText(editable);
        builder.setTitleColor(R.color.bright_blue).setTitleString(title).setCancelable(true)
                .setOnCancelListener(cancelListener).setPositiveButton(android.R.string.ok,
                null).setView(v);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _dialog) {
                // Set after showing so that a rejected value does not dismiss the dialog, as the
                // default positive-button handling would.
                dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View okb) {
                        String hvs = input.getText().toString();
                        // Empty input counts as 0.
                        int val = Integer.parseInt(hvs.isEmpty() ? "0" : hvs, 16);

                        if (hasAlignError == false) {
                            // The value is stored before the check, so a rejected value stays in
                            // the range until a later OK or the cancel listener replaces it.
                            if (isStartField)
                                range.setStart(val);
                            else
                                range.setEnd(val);

                            if (range.isInRange()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The field is rewritten from the range's own format
                                        // rather than from the typed text, so it shows what the
                                        // range now holds.
                                        field.setText(range.format(isStartField ? Marker.OPER_START : Marker.OPER_END));
                                    }
                                });
                                dialog.dismiss();
                            } else {
                                // A cyclic range suggests alignUp(val) - 1 and arms hasAlignError.
                                // Pressing OK again without editing stores exactly that suggested
                                // value for an end field.
                                if (range.isCyclic()) {
                                    errorView.setText(activity.getString(R.string.dlg_input_rng_err_align_tpl,
                                            range.format(Marker.OPER_END),
                                            HexFormat.toHexPadded(range.alignUp(val) - 1, "", 0)));
                                    hasAlignError = true;
                                } else
                                    errorView.setText(activity.getString(R.string.dlg_input_rng_err_ge_tpl,
                                            range.format(Marker.OPER_START),
                                            range.format(Marker.OPER_END)));

                                errorView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Second confirmation after an alignment error: an end field takes the
                            // aligned end, a start field keeps the start stored above
                            if (!isStartField)
                                range.setEnd(range.alignUp(val) - 1);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    field.setText(range.format(isStartField ? Marker.OPER_START : Marker.OPER_END));
                                }
                            });
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        // Added after the prefill, so the trimmed starting text is not range-checked.
        input.addTextChangedListener(new InputRangeWatcher(input, range.getMin(), range.getMax()));
        builder.present(dialog);
    }

    /**
     * Parses original back into the range's start or end, undoing any value OK stored while the
     * dialog was open, then rewrites the field through the range's format.
     */
    private AlertDialog.OnCancelListener cancelListener = new AlertDialog.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isStartField)
                        range.setStart(Integer.parseInt(original.toString(), 16));
                    else
                        range.setEnd(Integer.parseInt(original.toString(), 16));

                    field.setText(range.format(isStartField ? Marker.OPER_START : Marker.OPER_END));
                }
            });
        }
    };

    /**
     * Keeps the input within the range's min..max, with empty text as 0, and strips one leading
     * zero per change: 0 then 7 gives 07, then 7. An edit that leaves the range restores the
     * previous in-range text with a click.
     */
    class InputRangeWatcher implements TextWatcher {
        private EditText target;
        private final int max;
        private final int min;
        private String v;
        private int opfix;

        InputRangeWatcher(EditText t, int min, int max) {
            this.target = t;
            this.max = max;
            this.min = min;
            this.opfix = 0;
        }

        private boolean isInRange(CharSequence cs) {
            long value = cs.toString().isEmpty() ? 0 : Long.parseLong(cs.toString(), 16);
            return value >= min && value <= max;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit voids the pending alignment suggestion, so the next OK checks the new value
            // from scratch.
            hasAlignError = false;
            String x = s.toString();
            opfix = 0;

            if (x.startsWith("0"))
                if (!x.equals("0"))
                    opfix = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            v = "";
            if (isInRange(s)) {
                v = s.toString();
                errorView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (opfix == 1) {
                s.delete(0, 1);
                opfix = 0;
            }

            // When the text before the edit was already out of range the snapshot is empty, so the
            // field is cleared.
            if (isInRange(s) == false) {
                target.setText(v);
                SoundEffects.play(SoundEffects.CLICK);
            } else {
                errorView.setVisibility(View.INVISIBLE);
            }

            v = null;
        }
    }
}
