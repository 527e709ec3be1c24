/*
 * Reports a verify mismatch between expected and chip bytes and lets the user step through or
 * bulk-mark the remaining mismatches of the same segment. The constructor records the first
 * failing byte from the CheckResult and, for banks below 3, marks its address in
 * ImageBuffers.bitSets. show() copies the expected bytes for the bank into segment, picks masks
 * for config and lock banks, and fills the address and byte fields. Mark next finds and shows the
 * next masked mismatch, then unpauses VerifyThread and closes at the segment's end; mark all marks
 * every remaining mismatch and resumes VerifyThread; abort calls VerifyThread.abort().
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wizardprog.mobile.R;

import java.util.Arrays;

import su.norlarel.wp.struct.ztc;

public final class VerifierDialog {

    private static final String TAG = "iy";

    private int bank;
    private int baseAddress;
    /**
     * Index into segment and chipData of the mismatch currently shown; both marking handlers
     * advance it.
     */
    private int offset;
    /**
     * Starts as the chip array length; show() may change it for bank 6 through getSegmentLength,
     * and it bounds both search loops.
     */
    private int length;
    private byte buffByte;
    private byte chipByte;
    private byte[] chipData;
    private Activity activity;
    private ChipConfig device;
    /**
     * Kept as a field so the positive button handler, attached inside the show listener, can reach
     * and dismiss it.
     */
    private AlertDialog dialog;

    public VerifierDialog(Activity activity, byte[] array, int base, CheckResult result) {
        this.activity = activity;
        // Looked up once here; its type decides every mask and segment length computed in show().
        this.device = ChipConfig.findByCurrentId();
        this.baseAddress = base;
        this.offset = result.getErrorIndex();
        this.length = array.length;
        // chipData is the caller's array itself, so later changes by the caller show up here.
        this.chipData = array;
        // buffByte and chipByte hold the first mismatch's expected and read bytes, which the
        // dialog shows when it opens.
        this.buffByte = result.getExpectedByte();
        this.chipByte = result.getReadByte();
        // bank selects the area. Values below 3 index ImageBuffers.bitSets and buffers.
        // Values 6, 7 and 8 are the config, lock and user-ID segments.
        this.bank = result.getBank();
        if (bank < 3) {
            // The marked address is base plus the error index; base 0x100 with error index 5 marks
            // bit 0x105.
            ImageBuffers.bitSets[bank].setBit(base + offset);
        } else {
            // Banks from 3 up are not marked in bitSets; the mismatch is only logged.
            Log.e(TAG, "Got config error: buff[" + HexFormat.toHex(buffByte) + "]<>chip[" + HexFormat.toHex(chipByte) + "]");
        }
    }

    public void show() {

        final TextView addressView;
        final TextView buffByteView;
        final TextView chipByteView;
        TextView areaView;
        TextView notesView;

        boolean fallback;
        DialogBuilder alert = new DialogBuilder(activity,
                        DialogStyle.TITLE_CENTER);

        View view;

        try {
            view = View.inflate(activity, R.layout.dl102_verifier,
                    (ViewGroup) activity.findViewById(R.id.rv102_dialog_verifier));
            fallback = false;
            notesView = (TextView) view.findViewById(R.id.v102_txt_verifier_notes);
            areaView = (TextView) view.findViewById(R.id.v102_txt_verify_area);
        } catch (InflateException e) {
            fallback = true;
            // In the fallback, one TextView serves as notes, area and the dialog's view, while the
            // address and byte views below are new TextViews outside any layout, so their text is
            // not displayed.
            notesView = areaView = new TextView(activity);
            view = areaView;
        }

        if (!fallback) {
            addressView = (TextView) view.findViewById(R.id.v102_txt_verifier_address);
        } else {
            addressView = new TextView(activity);
        }

        if (!fallback) {
            buffByteView = (TextView) view.findViewById(R.id.v102_txt_verifier_buff_byte);
        } else {
            buffByteView = new TextView(activity);
        }

        if (!fallback) {
            chipByteView = (TextView) view.findViewById(R.id.v102_txt_verifier_chip_byte);
        } else {
            chipByteView = new TextView(activity);
        }

        // Sized from the constructor's length, before getSegmentLength may change length for bank
        // 6.
        final byte[] segment = new byte[length];
        // Computed once per show(); mask applies byte by byte for bank 6, and chipMask applies to
        // every byte of bank 7.
        final byte[] mask = getBuffMask();
        final byte chipMask = getChipMask();

        StringBuilder builder = new StringBuilder()
            .append("<br><b>");

        switch (bank) {
            case 6:
                // Bank 6 takes expected bytes from the device's config data starting at
                // baseAddress; length then becomes the config segment length, which bounds the
                // search loops.
                System.arraycopy(device.getData(), baseAddress, segment, 0, length);
                length = getSegmentLength(length);
                builder.append(activity.getString(R.string.ops_status_process_config_seg));
                break;
            case 7:
                // Bank 7's expected data is the single flags byte wrapped in an array.
                byte[] data = { device.getFlags() };
                System.arraycopy(data, baseAddress, segment, 0, length);
                builder.append(activity.getString(R.string.ops_status_process_lock_seg));
                break;
            case 8:
                System.arraycopy(
                        (byte[]) device.readCommand(ChipCommand.GET_PIC_ALL_USERID),
                        baseAddress, segment, 0, length);
                builder.append(activity.getString(R.string.ops_status_process_userid_seg));
                break;
            default:
                // Every other bank reads from the matching ImageBuffers buffer and is labelled
                // with DeviceMode.ofIndex(bank).
                System.arraycopy(ImageBuffers.buffers[bank].array(), baseAddress, segment, 0, length);
                builder.append(DeviceMode.ofIndex(bank).getLabel());
                break;
        }

        builder.append("</b>");

        // When ztc.b(31) is true the byte offset is halved before display; byte offset 0x200 then
        // shows as 0x000100.
        addressView.setText(String.format("0x%06X",
                (baseAddress + offset)
                    / (ztc.b(31)
                            ? 2 : 1)));

        buffByteView.setText(HexFormat.spaced(HexFormat.toHex(this.buffByte)));
        chipByteView.setText(HexFormat.spaced(HexFormat.toHex(this.chipByte)));

        areaView.setText(Html.fromHtml(
                activity.getString(R.string.dlg_verify_area_tpl, builder.toString())));

        notesView.setText(Html.fromHtml(activity.getString(R.string.dlg_verify_note)));

        alert.setTitleString(activity.getString(R.string.dlg_verify_warn_title))
             .setSoundEffect(SoundEffects.NOTIFY)
             .setCancelable(false)
             .setPositiveButton(R.string.label_mark_next, null)
             .setNeutralButton(R.string.label_mark_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _D, int _I) {
                    // Scans from just after the shown mismatch to length, marking and counting
                    // every remaining masked mismatch without updating the views; the dialog then
                    // closes as a normal button press does.
                    ++offset;
                    int i = offset;
                    while (i < length) {
                        byte buffByte = segment[i];
                        byte chipByte = chipData[i];
                        // Only banks 6 and 7 are masked; all other banks compare raw bytes.
                        switch (bank) {
                            case 6:
                                if (mask != null) {
                                    // Bytes are compared only on the bits the mask keeps; with
                                    // mask 0x03, chip 0x07 and expected 0x03 count as equal.
                                    buffByte &= mask[i];
                                    chipByte &= mask[i];
                                }
                                break;
                            case 7:
                                buffByte &= chipMask;
                                chipByte &= chipMask;
                                break;
                        }
                        if (buffByte != chipByte) {
                            if (bank < 3) {
                                ImageBuffers.bitSets[bank].setBit(baseAddress + i);
                            } else {
                                Log.e(TAG, "Found config error: buff[" + HexFormat.toHex(buffByte) + "]<>chip[" + HexFormat.toHex(chipByte) + "]");
                            }
                            // Every mismatch is counted here, including config ones that are only
                            // logged.
                            ImageBuffers.errorCounter.increment();
                        }
                        ++i;
                    }
                    // Called after the loop, once every mark has been recorded.
                    VerifyThread.resumeVerify();
                }
            })
             .setNegativeButton(R.string.label_abort, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _D, int _I) {
                    // Abort leaves offset and the marks as they are and lets the dialog close
                    // normally.
                    VerifyThread.abort();
                }
            })
             .setView(view);

        dialog = alert.create();

        // getButton returns the button only once the dialog is shown, so the handler is attached
        // in this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface _D) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                      .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _V) {
                            // Finds the next masked mismatch after the current one, stops there
                            // and shows it; offset follows i, so it ends at the found index or at
                            // the last index checked.
                            ++offset;
                            int i = offset;
                            while (i < length) {
                                byte buffByte = segment[i];
                                byte chipByte = chipData[i];
                                offset = i;
                                switch (bank) {
                                    case 6:
                                        if (mask != null) {
                                            buffByte &= mask[i];
                                            chipByte &= mask[i];
                                        }
                                        break;
                                    case 7:
                                        buffByte &= chipMask;
                                        chipByte &= chipMask;
                                        break;
                                }
                                if (buffByte != chipByte) {
                                    int address = (baseAddress + i)
                                            / (ztc.b(31)
                                                    ? 2 : 1);
                                    addressView.setText(String.format("0x%06X", address));

                                    // The views show the unmasked bytes, even where the comparison
                                    // used masked ones.
                                    buffByteView.setText(HexFormat.spaced(HexFormat.toHex(segment[i])));

                                    chipByteView.setText(HexFormat.spaced(HexFormat.toHex(VerifierDialog.this.chipData[i])));

                                    if (bank < 3) {
                                        // offset equals i here, so this marks the same address
                                        // that was just displayed.
                                        ImageBuffers.bitSets[bank].setBit(baseAddress + offset);
                                    } else {
                                        Log.e(TAG, "Next config error: buff[" + HexFormat.toHex(buffByte) + "]<>chip[" + HexFormat.toHex(chipByte) + "]");
                                    }
                                    ImageBuffers.errorCounter.increment();
                                    break;
                                }
                                ++i;
                            }
                            // When no further mismatch was found, or the one found is the last
                            // byte, verification is unpaused and the dialog closes; otherwise it
                            // stays open for the next press.
                            if ((offset + 1) >= length) {
                                VerifyThread.unpause();
                                dialog.dismiss();
                            }
                        }
                    });
            }
        });

        alert.present(dialog);
    }

    /**
     * Returns the byte count of the config segment for the current device type, or the given
     * length unchanged for other types. CNF81 uses its CONFIG_BYTES count; CNF83 uses two bytes
     * per DISPLAY_UNITS unit plus extra bytes for some models when the reset programming state
     * reads true; CNF84 uses 2, or 4 for listed models in that state.
     */
    private int getSegmentLength(int length) {
        switch (device) {
            case CNF81:
                return device.getUnitCount(ConfigKey.CONFIG_BYTES);
            case CNF83:
                length = 2 * device.getUnitCount(ConfigKey.DISPLAY_UNITS);
                Boolean programming = (Boolean) device.readCommand(
                        ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);
                if (programming) {
                    switch (PicFamily.PIC14BIT_MODELS[device.getActiveValue()]) {
                        case 2:
                        case 10:
                        case 12:
                        case 15:
                            // Models 2, 10, 12 and 15 fall through and get 4 extra bytes in total,
                            // while models 3, 8 and 13 get 2; with 3 display units, model 10 gives
                            // 6 + 4 = 10.
                            length += 2;
                            // can be fall-through!
                        case 3:
                        case 8:
                        case 13:
                            length += 2;
                            break;
                    }
                }
                break;
            case CNF84:
                // CNF84 starts from 2 bytes whatever length was passed in.
                length = 2;
                programming = (Boolean) device.readCommand(
                                ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);

                if (programming) {
                    switch (PicFamily.PIC12BIT_MODELS[device.getActiveValue()]) {
                        case 0x3:
                        case 0x6:
                        case 0x7:
                        case 0x8:
                        case 0x9:
                        case 0xA:
                        case 0xB:
                        case 0xC:
                            length = 4;
                            break;
                    }
                }
                break;
        }
        return length;
    }

    /**
     * Mask for bank 7 bytes before comparing. Only CNF81 narrows it by active value, keeping the
     * low two bits or bits 1 and 2 for the listed values and the low six bits otherwise; every
     * other type returns -1, all bits set, so nothing is masked.
     */
    private byte getChipMask() {
        switch (device) {
            case CNF81:
                switch (device.getActiveValue()) {
                    case 0x07:
                    case 0x0F:
                    case 0x10:
                    case 0x13:
                    case 0x15:
                    case 0x16:
                        return 0b00000011;
                    case 0x11:
                    case 0x12:
                    case 0x14:
                        return 0b00000110;
                    default:
                        return 0b00111111;
                }
        }
        return -1;
    }

    /**
     * Builds the per-byte mask used for bank 6: fixed patterns for CNF81 and CNF86, fixed patterns
     * partly overwritten from the active data for CNF83 and CNF84, slices of the active data for
     * CNF85 and CNF82, and a single code byte for CNF8B. Other types return null, which the
     * comparison loops treat as no masking.
     */
    private byte[] getBuffMask() {
        switch (device) {
            case CNF81:
                byte[] mask = new byte[] {-1, -1, -1};
                switch (device.getActiveValue()) {
                    case 0x07:
                    case 0x0F:
                    case 0x15:
                    case 0x16:
                        mask[2] = 0b00000001; break;

                    case 0x04:
                    case 0x05:
                        mask[2] = 0b00000011; break;

                    case 0x06:
                        mask[2] = 0b00001111; break;

                    case 0x08:
                    case 0x09:
                    case 0x0A:
                    case 0x0C:
                        mask[2] = 0b00000111; break;

                    case 0x0B:
                        mask[2] = 0b00011110; break;

                    case 0x10:
                    case 0x13:
                        mask[1] = 0b00011111; break;

                    case 0x11:
                        mask[0] = 0b00011111; break;

                    case 0x14:
                        mask[0] = (byte) 0b11110011; break;
                }
                return mask;

            case CNF83:
                byte[] mask1 = new byte[] {
                    -1, 0b00111111, -1, 0b00111111,
                    -1, 0b00111111, -1, 0b00111111
                };
                // Two bytes per DISPLAY_UNITS unit are overwritten from the active data at 0x12;
                // with 4 units all 8 defaults are replaced, and model 0x0E then narrows byte 1.
                System.arraycopy(
                        device.getActiveData(),
                        0x12, mask1, 0,
                        2 * device.getUnitCount(ConfigKey.DISPLAY_UNITS));

                switch (PicFamily.PIC14BIT_MODELS[device.getActiveValue()]) {
                    case 0x0E:
                        mask1[1] = 0b00000001;
                        break;
                }
                return mask1;

            case CNF84:
                byte[] mask2 = new byte[] { -1, 0b00001111, -1, 0b00001111, -1, 0b00001111 };
                // Only the first two bytes come from the active data at 0x10; the remaining four
                // keep their defaults.
                System.arraycopy(device.getActiveData(), 0x10, mask2, 0, 2);
                return mask2;

            case CNF85:
                // Bytes 9 to 16 of the active data, eight bytes, since copyOfRange excludes the
                // end index.
                byte[] dataMask = Arrays.copyOfRange(device.getActiveData(), 9, 17);
                return dataMask;

            case CNF82:
                // Bytes 23 to 36 of the active data, fourteen bytes.
                byte[] dataMask1 = Arrays.copyOfRange(device.getActiveData(), 23, 37);
                return dataMask1;

            case CNF86:
                byte[] mask3 = new byte[] { -1 };
                switch (device.getActiveValue()) {
                    case 0x04:
                        mask3[0] = 0b00011111;
                        break;
                }
                return mask3;

            case CNF8B:
                byte[] mask4 = new byte[] { -1 };
                byte[] codes = new byte[] {
                    -1, -116, -100, (byte) 0b00001100, 60, -68, -4, -36
                };
                // index counts how many fall-through increments run from the matched case and
                // selects one entry of codes; 0x18 runs all seven and picks codes[7], 0x07 runs
                // four and picks codes[4], and an unlisted value keeps index 0, whose entry has
                // all bits set.
                int index = 0;
                switch (device.getActiveValue()) {
                    case 0x18:
                        index++;
                        // can be fall-through!
                    case 0x14:
                    case 0x16:
                    case 0x19:
                        index++;
                        // can be fall-through!
                    case 0x0D:
                    case 0x12:
                    case 0x13:
                        index++;
                        // can be fall-through!
                    case 0x07:
                        index++;
                        // can be fall-through!
                    case 0x05:
                    case 0x06:
                        index++;
                        // can be fall-through!
                    case 0x02:
                    case 0x08:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0C:
                    case 0x0E:
                    case 0x0F:
                    case 0x10:
                    case 0x11:
                    case 0x15:
                        index++;
                        // can be fall-through!
                    case 0x01:
                    case 0x03:
                    case 0x04:
                        index++;
                        break;
                }
                mask4[0] = codes[index];
                return mask4;
        }
        return null;
    }
}
