/*
 * Per-bank state lives in the enum constants and a static enabled set, all rebuilt by init from
 * ByteReader. For each true entry of the enabled flags, matched to constants by position, init
 * calls that constant's apply to pick a label from a ChipTables set keyed by the first
 * configuration byte, then stores the bank size. The other accessors only read this state, and
 * views come separately through setView.
 */
package unnamed;

import android.view.View;
import android.widget.TabHost;

import java.util.EnumSet;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAPrefs;
import su.norlarel.wp.struct.ztc;

/**
 * Device memory banks, each with a label, a size, a tab view and an enabled flag,
 * all rebuilt by init.
 */
public enum DeviceMode {

	BASE {
		@Override
		void apply() {
			int key = ByteReader.getFirstConfigByte() & 0xFF;

			ChipTables.ChipSet cht = ChipTables.memorySets.get(key);

			// When a key has several names, ByteReader.readWord(1) or the chip name prefix
			// decides; multiple-name keys not listed below keep the '???' label from reset.
			if (!cht.hasMultiple()) {
				setLabel(cht.names[0]);
			} else {
				switch(key) {
					case 0x31:
					case 0x38:
						if (ByteReader.readWord(1) == 0x0006) {
							setLabel(cht.names[1]);
						} else
						if (ByteReader.getChipName().startsWith("DS")) {
							setLabel(cht.names[2]);
						} else {
							setLabel(cht.names[0]);
						}
						break;

					case 0xE0:
					case 0xE1:
					case 0xE2:
						if (ByteReader.getChipName().startsWith("AT")) {
							setLabel(cht.names[1]);
						} else {
							setLabel(cht.names[0]);
						}
						break;

					case 0x32:
					case 0x37:
						if (ByteReader.readWord(1) == 0x0006) {
							setLabel(cht.names[1]);
						} else {
							setLabel(cht.names[0]);
						}
						break;
				}
			}
		}
	},

	DATA {
		@Override
		void apply() {
			int key = ByteReader.getFirstConfigByte() & 0xFF;

			ChipTables.ChipSet cht = ChipTables.dataSets.get(key);

			if (!cht.hasMultiple()) setLabel(cht.names[0]);
		}
	},

	EXTRA {
		@Override
		void apply() {
			int key = ByteReader.getFirstConfigByte() & 0xFF;

			ChipTables.ChipSet cht = ChipTables.encryptSets.get(key);

			if (!cht.hasMultiple()) {
				setLabel(cht.names[0]);
			}
		}
	},

	CONFIG {
		@Override
		void apply() {
			int key = ByteReader.getFirstConfigByte() & 0xFF;

			ChipTables.ChipSet cht = ChipTables.lockSets.get(key);

			if (!cht.hasMultiple()) {
				setLabel(cht.names[0]);
			} else if (key == 0x84 || key == 0x88) {
				if (!ztc.b(14)) {
					setLabel(cht.names[1]);
				} else {
					setLabel(cht.names[0]);
				}
			}
		}
	},

	;

	private static final String TAG = "lc";

	/**
	 * Null until the first init.
	 */
	private static EnumSet<DeviceMode> enabledModes;

	private String label;
	private boolean enabled;
	private BaseRelativeLayout view;
	private int size;


	DeviceMode() {
		reset();
	}

	private void reset() {
		enabled = false;
		setLabel("???");
		view = null;
		size = 0;
	}

	protected void setLabel(String lab) {
		label = lab;
	}

	abstract void apply();

	private static void resetAll() {
		for (DeviceMode bank : DeviceMode.values()) bank.reset();
	}

	public static void init() {
		resetAll();

		enabledModes = EnumSet.noneOf(DeviceMode.class);
		boolean[] mask = ByteReader.getEnabledFlags();
		int i = 0;
		for (boolean b : mask) {
			if (b) {
				values()[i].apply();
				// MemoryFillTask uses the bank size as the buffer length.
				values()[i].size = ByteReader.getBankSize(i);
				enabledModes.add(values()[i]);
			}
			values()[i].enabled = b;
			i++;
		}

		ztc.runCheck(enabledModes.size());

		// A first config byte above 9 enables CONFIG even if its flag was false; its size then
		// stays 0 unless the loop set it.
		if ((ByteReader.getConfigBytes(1)[0] & 0xFF) > 9) {
			CONFIG.enabled = true;
			CONFIG.apply();
			enabledModes.add(CONFIG);
		}
	}

	public static DeviceMode ofIndex(int index) {
		if (index < 0 || index >= DeviceMode.values().length)
			throw new CodedException(9040);
		return values()[index];
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getLabel() {
		return label;
	}

	public static void setView(BaseRelativeLayout view, DeviceMode which) {
		which.view = view;
	}

	public TabHost.TabContentFactory getTabFactory() {
		return tabFactory;
	}

	public BaseRelativeLayout getView() {
		return view;
	}

	public static boolean isConfigEnabled() {
		return CONFIG.enabled;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Only BASE, DATA and EXTRA are counted; CONFIG never is.
	 */
	public static int countEnabled() {
		int n = 0;
		for (int i = 0; i < 3; i++) {
			if (values()[i].isEnabled())
				++n;
		}
		return n;
	}

	/**
	 * Positions follow declaration order over enabled constants; e.g. with BASE and EXTRA enabled,
	 * index 1 gives EXTRA and index 2 throws CodedException(9040).
	 */
	public static DeviceMode ofEnabledIndex(int index) {
		int n = 0;
		for (DeviceMode bank : DeviceMode.values()) {
			if (bank.isEnabled()) {
				if(n++ == index) return bank;
			}
		}
		throw new CodedException(9040);
	}

	public static EnumSet<DeviceMode> getEnabledSet() {
		return enabledModes;
	}

	/**
	 * Tab tags must be constant names, since valueOf throws on any other tag; the returned view is
	 * null until setView.
	 */
	private static TabHost.TabContentFactory tabFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return DeviceMode.valueOf(tag).view;
		}
	};

	@Override
	public String toString() {
		// BASE reads as CODE when the first config byte is 0x60 or more; DATA reads as OTP on
		// extended chips.
		int key = ByteReader.getFirstConfigByte() & 0xFF;

		if(key >= 0x60 && equals(BASE)) {
			return "CODE";
		} else if(ByteReader.isExtended() && equals(DATA)) {
			return "OTP";
		} else {
			return name();
		}
	}

	/**
	 * With a read-cache preference of 2, CODE and BASE swap, as do OTP and DATA; e.g. BASE shows
	 * as BASE when the first config byte is 0x60, and as CODE when it is below that.
	 */
	public String getDisplayName() {
		int readCache = Integer.parseInt(WPAPrefs.getLastReadCache(WPA9n.getContext()));

		if(readCache == 2){
			if (this.toString().equals("CODE")){
				return BASE.name();
			}else if (this.toString().equals("OTP")){
				return DATA.name();
			}else if (this.toString().equals(BASE.name())){
				return "CODE";
			}else if (this.toString().equals(DATA.name())){
				return "OTP";
			}
		}

		return this.toString();
	}
}
