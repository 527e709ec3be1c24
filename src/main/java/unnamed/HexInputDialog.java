/*
 * Asks for one hex value within an AddressRange's bounds and reports it to a ValueCallback under
 * the caller's requestCode. show prefills the input when an initial value was given, shows the
 * range limits and attaches an EditRangeWatcher. OK reports the typed value and closes the dialog,
 * and a cancel reports -1. There is no error display: out-of-range typing is undone as it happens.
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

import java.util.Locale;

import unnamed.AddressRange.Marker;

public final class HexInputDialog {

    private ValueCallback listener;

    private Activity activity;

    public HexInputDialog(int requestCode, Activity activity, String title, AddressRange range) {
        this.activity = activity;
        this.range = range;
        this.title = title;
        this.hasInitialValue = false;
        this.requestCode = requestCode;
    }

    /**
     * hasInitialValue, not the value itself, tells show to prefill, since any int including 0 is a
     * valid initial value.
     */
    public HexInputDialog(int requestCode, Activity activity, String title, int initialValue, AddressRange range) {
        this(requestCode, activity, title, range);
        this.initialValue = initialValue;
        this.hasInitialValue = true;
    }

    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    private AddressRange range;

    private String title;

    private int initialValue;

    private int requestCode;

    private boolean hasInitialValue;

    public void show() {
        View v;
        EditText input;
        Editable editable;
        CalcKeyboardController keyboard;
        DialogBuilder builder;
        TextView limitsView;
        boolean stubFlag = false;

        // Prefill with the initial value, without leading zeros
        if (this.hasInitialValue) {
            // toHexString yields no leading zeros except for 0 itself, which the pattern keeps. A
            // negative value shows as its eight-digit two's complement, so -1 becomes FFFFFFFF.
            editable = new SpannableStringBuilder(Integer.toHexString(this.initialValue).toUpperCase(Locale.US));
            String _s = editable.toString().replaceFirst("^0+(?!$)", "");
            editable.clear();
            editable.append(_s);
        } else {
            editable = new SpannableStringBuilder("");
        }

        builder = new DialogBuilder(activity, AlertDialog.THEME_HOLO_DARK, DialogStyle.TITLE_CENTER);

        try {
            v = View.inflate(activity,
                    R.layout.dl101_hexedit, (ViewGroup)
                    activity.findViewById(R.id.rv101_dialog_hexedit));
            limitsView = (TextView) v.findViewById(R.id.v101_txt_hexedit_limits);
        } catch (InflateException ie) {
            limitsView = new TextView(activity);
            v = limitsView;
            stubFlag = true;
        }

        keyboard = new CalcKeyboardController(activity, v, R.id.w101_kbd_dialog_hexedit, R.xml.hexkbd);
        keyboard.setCalculator(this.range);
        input = stubFlag ? new EditText(activity) : (EditText) v.findViewById(R.id.v101_edt_hexedit_input);
        keyboard.attachTo(input);

        // Show the allowed range
        limitsView.setText(activity.getString(R.string.dlg_input_rng_info_tpl,
                range.format(Marker.TRUE_START), range.format(Marker.TRUE_END)));

        input.setText(editable);
        builder.setTitleColor(R.color.bright_blue).setTitleString(title).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onResult(requestCode, -1);
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // A plain dialog click listener is used here, so the dialog closes on every OK. Range
            // checking happens only while typing.
            @Override
            public void onClick(DialogInterface d, int which) {
                String hvs = input.getText().toString();
                // Empty input is sent as -1, the same code cancel sends. Eight digits from 80000000
                // up, as a negative prefill shows, come back as that negative value.
                int val = (int) Long.parseLong(hvs.isEmpty() ? "-1" : hvs, 16);
                listener.onResult(requestCode, val);
            }
        }).setView(v);

        AlertDialog dialog = builder.create();
        // Added after the prefill, so a prefill outside min..max is shown as is. The first edit
        // that still leaves it out of range clears the field, because the snapshot taken before
        // that edit is empty.
        input.addTextChangedListener(new EditRangeWatcher(input, range.getMin(), range.getMax()));
        builder.present(dialog);
    }

    /**
     * Holds the input to min..max like the other dialogs' watchers, but has no error view to hide.
     * Empty text counts as 0, and one leading zero is removed per change, so 0 then 3 gives 3.
     */
    class EditRangeWatcher implements TextWatcher {
        private EditText target;
        private final int max;
        private final int min;
        private String v;
        private int opfix;

        EditRangeWatcher(EditText t, int min, int max) {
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
            String x = s.toString();
            this.opfix = 0;

            if (x.startsWith("0"))
                if (!x.equals("0"))
                    this.opfix = 1;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            this.v = "";
            if (this.isInRange(s))
                this.v = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (this.opfix == 1) {
                s.delete(0, 1);
                this.opfix = 0;
            }

            if (this.isInRange(s) == false) {
                this.target.setText(v);
                SoundEffects.play(SoundEffects.CLICK);
            }

            v = null;
        }
    }
}
