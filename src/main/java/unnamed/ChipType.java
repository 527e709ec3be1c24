/*
 * Lists the supported chip families and gives each a display label, looked up from string
 * resources by its lowercased name.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.wizardprog.mobile.R;

import java.util.Locale;

public enum ChipType {
    LOGIC_TTL, LOGIC_CMOS, SEEPROM_I2C, SEEPROM_RFID, SEEPROM_3W, SEEPROM_3W_DP,
    SEEPROM_SPI, SEEPROM_DATAFLASH, FLASH_ROM, PEEPROM, OTP_EPROM, NV_CMOS_SRAM,
    MTP_EEPROM, PEEPROM_PAGED, FWH_FLASH, PIC18_J, PIC_FLASH, PIC_OTP, AVR, AVR_HVSP,
    MCS51, MCS51_OTP, CMOS_SRAM, GAL;

    private String label;

    public static void loadLabels(Context context) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        // The shared prefix is kept and the builder is truncated back to it on each pass, so
        // SEEPROM_I2C resolves "@string/chipt_seeprom_i2c".
        final StringBuilder builder = new StringBuilder("@string/").append("chipt_");
        final int length = builder.length();

        for (ChipType type : values()) {
            builder.setLength(length);
            String entry = builder.append(type.name().toLowerCase(Locale.US)).toString();

            int resId = res.getIdentifier(entry, null, pkgName);
            // getIdentifier returns 0 for a missing resource, so such types fall back to the
            // undefined label.
            if (resId == 0)  {
                resId = R.string.chipt_undefined;
            }

            type.label = context.getString(resId);
        }
    }

    /**
     * Returns null until loadLabels has run.
     */
    @Override
    public String toString() {
        return label;
    }
}
