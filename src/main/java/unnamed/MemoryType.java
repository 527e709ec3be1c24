/*
 * Memory type constants whose labels come from string resources. toString returns the label, which
 * stays null until loadLabels has run.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.wizardprog.mobile.R;

import java.util.Locale;

public enum MemoryType {
    
	EEPROM,
	EPROM,
	NV_SRAM,
	CODE_FLASH,
    CODE_FLASH_2,
	CODE_EPROM,
	PLA_FLASH,
	PLA_EECELL,
	FLASH,
	DATA_EEPROM,
	DATA_FLASH,
	APP_ID,
	SEC_REG,
	SIGN_ARRAY,
	ENCR_ARRAY,
	ENCR_TABLE,
	CNF_WORDS,
	CNF_UID,
	LOCK_FUSES,
	CNF_LOCK,
	USERID,
	UNDEFINED,
	DATA_OTP;
	
	private String label;
	
	public static void loadLabels(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		
		StringBuilder sb = new StringBuilder("@string/");
		sb.append("memt_");
		final int baseLen = sb.length();
		
		for (MemoryType t : values()) {
			
			int idx;
			sb.setLength(baseLen);
			sb.append(t.name().toLowerCase(Locale.US));
			
			idx = res.getIdentifier(sb.toString(), null, pkg);
			if (idx == 0)
				idx = R.string.memt_undefined;
			
			t.label = context.getString(idx);
		}
	}
	
	@Override
	public String toString() {
		return label;
	}
}
