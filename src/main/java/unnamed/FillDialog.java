/*
 * Collects a fill request (a start offset, an end offset and a hex fill value with a chosen width)
 * and hands it to a ValueCallback as a RangeResult. show builds the dialog, prefills the fields
 * from the mode's size and installs the watchers. The OK handler then parses and checks the
 * fields, and either reports the result and dismisses or shows an error and stays open. A cancel,
 * the Cancel button and an empty value all report -1 under the same requestCode. The two radio
 * groups act as one set of width choices, kept exclusive by the paired listeners. setListener must
 * be called before the dialog is answered, because every outcome goes through listener.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import su.norlarel.wp.struct.ztc;

import unnamed.AddressRange.Marker;

public final class FillDialog implements CompoundButton.OnCheckedChangeListener {

    private EditText startField;

    private EditText endField;

    private EditText valueField;

    private RadioGroup pattern1Group;

    private RadioGroup pattern2Group;

    private TextView errorView;

    private Activity activity;

    private AlertDialog dialog;

    private DeviceMode mode;

    private ValueCallback listener;

    /**
     * Passed back unchanged with every result so the caller can tell which request is being
     * answered.
     */
    private int requestCode;

    public FillDialog(int requestCode, Activity activity, DeviceMode mode) {
        this.requestCode = requestCode;
        this.activity = activity;
        this.mode = mode;
        this.listener = null;
    }

    public void show() {
        TextView noteView;
        EditText edt1, edt2, edt3;
        RadioGroup rbtn1, rbtn2;
        CalcKeyboardController keyboard;
        DialogBuilder builder = new DialogBuilder(activity, AlertDialog.THEME_HOLO_DARK,
                DialogStyle.TITLE_CENTER);
        View v;
        // rangeKind goes to both AddressRange objects. lastOffset starts at the mode's size and
        // ends as the value the end field is prefilled with.
        int rangeKind = 32, lastOffset = mode.getSize();
        boolean stubFlag = false; // inflated layout is used by default

        // If the layout cannot be inflated, one bare TextView serves as the whole content, the
        // note and the error view, and the inputs are created detached from it, so later code
        // never meets a null view.
        try {
            v = View.inflate(activity, R.layout.dl105_fill_buff, (ViewGroup) activity.findViewById(R.id.rv105_dialog_fillbuff));
            errorView = (TextView) v.findViewById(R.id.v105_txt_fillbuff_error);
            noteView = (TextView) v.findViewById(R.id.v105_txt_fillbuff_note);
        } catch (InflateException ie) {
            noteView = errorView = new TextView(activity); // any sane non-null view
            v = noteView;
            stubFlag = true; // widgets are created standalone below
        }

        // lastOffset is halved with integer division here, then decremented once more when offsetRange is
        // built.
        if (mode.equals(DeviceMode.BASE) && ztc.b(31)) {
            lastOffset /= 2;
            rangeKind = 31;
        }

        // --lastOffset changes the variable itself, so the end field below is prefilled with the
        // same value passed to offsetRange. For a size of 9 in BASE mode: 9 / 2 = 4, then 3.
        AddressRange offsetRange = new AddressRange(--lastOffset, rangeKind),
              valueRange = new AddressRange(-1, rangeKind);

        keyboard = new CalcKeyboardController(activity, v, R.id.w105_kbd_dialog_fillbuff, R.xml.hexkbd);
        edt1 = startField = (stubFlag ? new EditText(activity) : (EditText) v.findViewById(R.id.v105_edt_start_fill));
        edt2 = endField = (stubFlag ? new EditText(activity) : (EditText) v.findViewById(R.id.v105_edt_end_fill));
        edt3 = valueField = (stubFlag ? new EditText(activity) : (EditText) v.findViewById(R.id.v105_edt_fill_value));
        edt1.setTag(offsetRange);
        edt2.setTag(offsetRange);
        edt3.setTag(valueRange);
        keyboard.attachTo(edt1);
        keyboard.attachTo(edt2);
        keyboard.attachTo(edt3);

        rbtn1 = pattern1Group = stubFlag ? new RadioGroup(activity) : (RadioGroup) v.findViewById(R.id.v105_rgr_fill_pattern01);
        rbtn2 = pattern2Group = stubFlag ? new RadioGroup(activity) : (RadioGroup) v.findViewById(R.id.v105_rgr_fill_pattern02);
        // Both groups start empty so the default checked below is the only selection.
        rbtn1.clearCheck();
        rbtn2.clearCheck();

        // Keep the two radio groups mutually exclusive
        rbtn1.setOnCheckedChangeListener(pattern1Listener);
        rbtn2.setOnCheckedChangeListener(pattern2Listener);

        Editable editable;

        // Same condition as the halving above: that case defaults to a word fill of FFFF, any
        // other to a byte fill of FF. Checking rbtn1 here already runs pattern1Listener, which
        // clears rbtn2.
        if (mode.equals(DeviceMode.BASE) && ztc.b(31)) {
            rbtn1.check(R.id.v105_rbt_word);
            editable = new SpannableStringBuilder("FFFF");
        } else {
            rbtn1.check(R.id.v105_rbt_byte);
            editable = new SpannableStringBuilder("FF");
        }

        edt3.setText(editable);
        // The fields are prefilled before any watcher is added, so 00000000 is neither stripped of
        // zeros nor range-checked.
        editable = new SpannableStringBuilder("00000000");
        edt1.setText(editable);
        editable = new SpannableStringBuilder(HexFormat.toHex(lastOffset, "", false));
        edt2.setText(editable);

        // Show the allowed range
        noteView.setText(activity.getString(R.string.dlg_input_rng_info_tpl, offsetRange.format(Marker.TRUE_START), offsetRange.format(Marker.TRUE_END)));
        builder.setTitleColor(R.color.bright_blue).setTitleString(
                activity.getString(R.string.dlg_fill_title_tpl,
                        mode.getLabel())).setCancelable(true).setOnCancelListener(
                cancelListener).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The Cancel button reports -1, the same code as a cancel or an empty
                        // value.
                        listener.onResult(requestCode, -1);
                    }
                }).setPositiveButton(android.R.string.ok,
                null) // click handler is installed in onShow
                .setView(v);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _dialog) {
                // The handler is set on the button itself once the dialog is shown, replacing the
                // default handling that dismisses on every click, so an inverted range can keep
                // the dialog open. BUTTON1 is the positive button.
                dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int rgrID1 = pattern1Group.getCheckedRadioButtonId();
                        int rgrID2 = pattern2Group.getCheckedRadioButtonId();
                        String r, vs;
                        long pv;
                        int st, ed;

                        // A width from the second group is used exactly like one from the first,
                        // since both groups' ids are compared in the same switches.
                        if (rgrID1 == -1)
                            rgrID1 = rgrID2;

                        // An empty value counts as a cancel: -1 is reported and the dialog closes.
                        if ((vs = valueField.getText().toString()).isEmpty()) {
                            listener.onResult(requestCode, -1); // cancelled
                            dialog.dismiss();
                            return;
                        }

                        // Long.valueOf fails on 16 digits with the top bit set, such as
                        // FFFFFFFFFFFFFFFF, which LengthWatcher still allows. The fallback then
                        // keeps the last characters of the text for the chosen width: FF for byte,
                        // FFFF for word. A qword choice matches no case and keeps all 16, and
                        // random keeps none.
                        try {
                            pv = Long.valueOf(vs, 16);
                            r = "";
                        } catch(NumberFormatException ne) {
                            pv = 0;
                            r = vs;
                            ed = r.length();

                            switch (rgrID1) {
                            case R.id.v105_rbt_byte:
                                r = r.substring(ed - 2);
                                break;
                            case R.id.v105_rbt_3bytes:
                                r = r.substring(ed - 6);
                                break;
                            case R.id.v105_rbt_word:
                                r = r.substring(ed - 4);
                                break;
                            case R.id.v105_rbt_dword:
                                r = r.substring(ed - 8);
                                break;
                            case R.id.v105_rbt_random:
                                r = "";
                                break;
                            }

                            valueField.setText("0"); // re-init
                        }

                        // Format the value to the selected width
                        if (r.isEmpty())
                            switch (rgrID1) {
                            // The mask keeps the low bytes and %0NX pads to the width: 1234 gives
                            // 34 as a byte, 1234 as a word and 00001234 as a dword. Random matches
                            // no case here either, so r stays empty in the result.
                            case R.id.v105_rbt_byte:
                                r = String.format("%02X", pv & 0xff);
                                break;
                            case R.id.v105_rbt_word:
                                r = String.format("%04X", pv & 0xffff);
                                break;
                            case R.id.v105_rbt_3bytes:
                                r = String.format("%06X", pv & 0xffffff);
                                break;
                            case R.id.v105_rbt_dword:
                                r = String.format("%08X", pv & 0xffffffffL);
                                break;
                            case R.id.v105_rbt_qword:
                                r = String.format("%016X", pv & 0xffffffffffffffffL);
                                break;
                            }

                        // Offsets are parsed as int, so eight digits from 80000000 up fail as
                        // well. A field that fails is reset to 0 and counts as 0.
                        try {
                            st = Integer.valueOf(startField.getText().toString(), 16);
                        } catch (NumberFormatException nef) {
                            st = 0;
                            startField.setText("0");
                        }

                        try {
                            ed = Integer.valueOf(endField.getText().toString(), 16);
                        } catch (NumberFormatException nef) {
                            ed = 0;
                            endField.setText("0");
                        }

                        // Only a start above the end is rejected. Equal values pass. The dialog
                        // stays open with the error shown until the user corrects a field or
                        // cancels.
                        if (st > ed) {
                            SoundEffects.play(SoundEffects.CLICK);
                            errorView.setText(activity.getString(
                                R.string.dlg_input_rng_err_short_tpl,
                                    HexFormat.toHexPadded(st, "", 0).substring(2),
                                    HexFormat.toHexPadded(ed, "", 0).substring(2)));
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // The result carries the parsed offsets, the pattern text r and the mode's
                        // ordinal.
                        listener.onResult(requestCode, new RangeResult(st, ed, r, mode.ordinal()));
                        dialog.dismiss();
                    }
                });
            }
        });

        // The value field is limited by length only, the offset fields by offsetRange's bounds.
        edt3.addTextChangedListener(new LengthWatcher(edt3));
        edt1.addTextChangedListener(new RangeWatcher(edt1, offsetRange.getMin(), offsetRange.getMax()));
        edt2.addTextChangedListener(new RangeWatcher(edt2, offsetRange.getMin(), offsetRange.getMax()));
        builder.present(dialog);
    }

    public void setListener(ValueCallback _listener) {
        this.listener = _listener;
    }

    /**
     * A cancel reports -1, as the Cancel button does.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            listener.onResult(requestCode, -1);
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {}

    private RadioGroup.OnCheckedChangeListener pattern2Listener;
    {
        // The listener reads pattern1Listener when it fires, not when it is built, so that field
        // being assigned in the next initializer block does not matter. Detaching the other
        // group's listener while clearing it keeps the clear from calling back into this pair.
        pattern2Listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                if (checkedId != -1) {
                    pattern1Group.setOnCheckedChangeListener(null);
                    pattern1Group.clearCheck();
                    pattern1Group.setOnCheckedChangeListener(pattern1Listener);
                }
            }
        };
    }

    private RadioGroup.OnCheckedChangeListener pattern1Listener;
    {
        // Mirror of pattern2Listener: a check in group 1 clears group 2.
        pattern1Listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                if (checkedId != -1) {
                    pattern2Group.setOnCheckedChangeListener(null);
                    pattern2Group.clearCheck();
                    pattern2Group.setOnCheckedChangeListener(pattern2Listener);
                }
            }
        };
    }

    /**
     * Caps the value field at 16 characters by restoring the text from before an edit that went
     * over, with a click sound. Restoring through setText runs the watcher again, but that pass
     * sees text within the limit and changes nothing.
     */
    class LengthWatcher implements TextWatcher {
        private EditText target;
        private String v;

        LengthWatcher(EditText _t) {
            this.target = _t;
        }

        private boolean isWithinLength(CharSequence in) {
            int length = in.toString().length();
            return length >= 0 && length <= 16;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // v is the snapshot to restore. It is empty when the old text was itself over the
            // limit.
            v = "";
            if (isWithinLength(s))
                v = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (isWithinLength(s) == false) {
                target.setText(v);
                SoundEffects.play(SoundEffects.CLICK);
            }
            v = null;
        }
    }

    /**
     * Keeps an offset field's hex value within min..max, with empty text counting as 0, and strips
     * a leading zero. Typing 5 after 0 gives 05, opfix is set, and afterTextChanged deletes the 0.
     * Deleting from the Editable runs the watcher again, so 005 loses one zero per pass while a
     * lone 0 is kept.
     */
    class RangeWatcher implements TextWatcher {
        private EditText target;
        private final int max, min;
        private String v;
        private int opfix;

        RangeWatcher(EditText _t, int min, int max) {
            this.target = _t;
            this.max = max;
            this.min = min;
            this.opfix = 0;
        }

        private boolean isInRange(CharSequence in) {
            // Parsed as long so eight-digit text above the int range still compares against the
            // int bounds.
            long value = in.toString().isEmpty() ? 0 : Long.parseLong(in.toString(), 16);
            return value >= min && value <= max;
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
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String x = s.toString();
            opfix = 0;

            if (x.startsWith("0"))
                if (!x.equals("0"))
                    opfix = 1;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (opfix == 1) {
                s.delete(0, 1);
                opfix = 0;
            }

            // An out-of-range edit is replaced by the last in-range text, or cleared when the text
            // before it was already out of range. With min 0 and max 3FF, typing 0 after 40 gives
            // 400, which is over max, so 40 comes back.
            if (isInRange(s) == false) {
                target.setText(v);
                SoundEffects.play(SoundEffects.CLICK);
            } else {
                errorView.setVisibility(View.INVISIBLE);
            }

            v = null;
        }
    }

    private static final String TAG = "ir";
}
