/*
 * Builds a two-part GridLayout from whichever ChipConfig is current at call time: formatted config
 * values with resource-looked-up labels, then one button per raw config byte. Every refresh clears
 * and rebuilds the grid, so the views always mirror ChipConfig's present state. A byte button
 * stores its index in its tag; onClick saves that index in editIndex and opens the input dialog,
 * and onResult writes the byte back through setData and rebuilds. editIndex is the only state
 * linking the two calls, so one edit can be pending at a time.
 */
package su.norlarel.wp.widgets.hexeditor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.Arrays;
import java.util.Locale;

import unnamed.AddressRange;
import unnamed.BaseRelativeLayout;
import unnamed.ChipConfig;
import unnamed.ConfigKey;
import unnamed.HexFormat;
import unnamed.HexInputDialog;
import unnamed.ValueCallback;

/**
 * CONFIG tab of the hex editor. It lists the selected chip's config values as the console shows
 * them (labels c&lt;hex&gt;_cfg_&lt;n&gt;, values ChipConfig.formatValue), then the raw config
 * bytes (ChipConfig.getData, the bytes that config files load and save). Tapping a byte edits it
 * through HexInputDialog; the result is stored with ChipConfig.setData.
 */
public final class TConfigEditor extends BaseRelativeLayout implements View.OnClickListener, ValueCallback {

    /** Request code of the byte edit dialog. */
    private static final int EDIT_BYTE = 4000;

    /**
     * Shows the chip's review text, or the generic no-title string when the chip has none.
     */
    private TextView titleView;
    /**
     * Holds label and value views in alternating order; it is emptied and refilled on every
     * refresh.
     */
    private GridLayout valuesGrid;
    /** Index of the byte being edited, -1 when no edit is pending. */
    private int editIndex = -1;

    /**
     * Only a code constructor exists, so this view is created in code with no XML attributes.
     */
    public TConfigEditor(Context context) {
        super(context);
        // Runs inflation and the first refresh straight away, so the editor shows data as soon as
        // it is constructed.
        initAttributes(context, null);
    }

    @Override
    protected void initAttributes(Context context, AttributeSet attrs) {
        // attachToRoot true puts the inflated children directly inside this layout, which
        // findViewById below relies on.
        LayoutInflater.from(context).inflate(R.layout.wl02_config_editor, this, true);
        titleView = (TextView) findViewById(R.id.v02_txt_config_title);
        valuesGrid = (GridLayout) findViewById(R.id.v02_grl_config_values);
        refresh();
    }

    /**
     * Rebuilds both lists from the chip's current config.
     */
    @Override
    public void refresh() {
        Context context = getContext();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // The chip is looked up again on every refresh, so a change of the current chip shows up
        // on the next refresh.
        ChipConfig config = ChipConfig.findByCurrentId();
        // Example: a chip whose hex code is "1A" gives prefix "c1a", so the title is looked up as
        // "c1a_review" and labels as "c1a_cfg_<n>".
        String prefix = "c" + config.getHexCode().toLowerCase(Locale.US);

        // getIdentifier returns 0 for a missing resource, which selects the fallback title.
        int titleId = res.getIdentifier(prefix + "_review", "string", pkg);
        titleView.setText(titleId != 0 ? titleId : R.string.cfg_no_title);

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        valuesGrid.removeAllViews();
        int units = config.getUnitCount(ConfigKey.DISPLAY_UNITS);
        for (int i = 0; i < units; i++) {
            // Labels are found by config.mapIndex(i) while values use i itself; a missing label
            // falls back to the plain display index i.
            int labelId = res.getIdentifier(prefix + "_cfg_" + config.mapIndex(i), "string", pkg);
            addLabel(labelId != 0 ? res.getString(labelId) : String.valueOf(i));
            TextView value = new TextView(context);
            value.setText(config.formatValue(i));
            valuesGrid.addView(value);
        }
        byte[] data = config.getData();
        // With no raw bytes only the formatted values are shown and no byte can be edited.
        if (data == null) {
            return;
        }
        String byteLabel = res.getString(R.string.label_byte);
        for (int i = 0; i < data.length; i++) {
            addLabel(byteLabel + ' ' + HexFormat.toHexPadded(i, "", 2));
            Button value = new Button(context, null, android.R.attr.buttonStyleSmall);
            value.setText(HexFormat.toHex(data[i]));
            // The tag carries the byte index that onClick reads back as an Integer.
            value.setTag(i);
            value.setOnClickListener(this);
            valuesGrid.addView(value);
        }
    }

    /**
     * Restores the default config: every config byte erased to 0xFF, with the odd (high) bytes of
     * the PIC config words masked to their width (0x3F for CNF83, 0x0F for CNF84), as a cleaned
     * buffer and the config file loader do. ChipConfig.setData applies the chip's own masks.
     */
    public void reset() {
        // Resets the current chip only; other chips keep their data.
        ChipConfig config = ChipConfig.findByCurrentId();
        byte[] data = config.getData();
        if (data != null) {
            Arrays.fill(data, (byte) 0xFF);
            // Example: a 4-byte CNF83 config becomes FF 3F FF 3F, the same length on CNF84 becomes
            // FF 0F FF 0F, and on any other chip all bytes stay FF.
            int mask = config == ChipConfig.CNF83 ? 0x3F : config == ChipConfig.CNF84 ? 0x0F : 0xFF;
            for (int i = 1; i < data.length; i += 2) {
                data[i] = (byte) mask;
            }
            config.setData(data);
        }
        // Clears any pending edit so a dialog result arriving after the reset is dropped instead
        // of overwriting the reset data.
        editIndex = -1;
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Only byte buttons carry this listener, and each has an Integer tag from refresh.
        editIndex = (Integer) v.getTag();
        Context context = getContext();
        // & 0xFF turns the signed byte into 0..255, for example (byte) 0xF0, which is -16, into
        // 240 for the dialog.
        int value = ChipConfig.findByCurrentId().getData()[editIndex] & 0xFF;
        String title = context.getString(R.string.dlg_edit_hex_title,
                context.getString(R.string.label_byte), HexFormat.toHexPadded(editIndex, "", 2));
        HexInputDialog dialog = new HexInputDialog(EDIT_BYTE, (Activity) context, title, value,
                new AddressRange(255, 32));
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * Stores the edited byte; -1 (cancel or empty input) leaves the config as it was.
     */
    @Override
    public void onResult(int token, Object value) {
        // editIndex is cleared before any check, so every result, ignored or not, ends the pending
        // edit.
        int index = editIndex;
        editIndex = -1;
        int result = (Integer) value;
        // A result for another request, arriving with no pending edit, or carrying -1 changes
        // nothing and skips the refresh.
        if (token != EDIT_BYTE || index < 0 || result == -1) {
            return;
        }
        ChipConfig config = ChipConfig.findByCurrentId();
        byte[] data = config.getData();
        // The cast keeps the low 8 bits of the dialog value.
        data[index] = (byte) result;
        config.setData(data);
        refresh();
    }

    /**
     * Each row is a label followed by its value; the grid pairs them only because they are always
     * added in that order, and the 20 px right padding separates the two.
     */
    private void addLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setPadding(0, 0, 20, 0);
        valuesGrid.addView(label);
    }
}
