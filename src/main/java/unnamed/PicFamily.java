/*
 * Keeps the configuration state of the chip being programmed, one block per family, inside the
 * enum constants, so every caller shares it. setValue loads a variant and rebuilds a blank block
 * whenever the variant or the device changes. sendCommand writes panel edits or read-back values
 * into the block, and readCommand answers the panels from it, turning codes into spinner positions
 * and words into hex text. Multi-byte values are stored low byte first.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.wizardprog.mobile.R;

import su.norlarel.wp.struct.ztc;

/**
 * State and command handler of one chip family. Each family keeps the value (variant) that its
 * ChipConfig set, a data block and a flag. Reads answer from that state and sends update it.
 * PIC_ID and MEMORY_HOLE are helpers next to a config family and are never active.
 */
public enum PicFamily {
	// eight lock flags, one byte per sector (0 = unlocked)
	CFG02_ROM29_LOCKS(8, 0x0000),
	CFG03_ROM29_LOCKS(8, 0x0000),
	CFG04_ROM29_LOCKS(8, 0x0000),
	// byte 0 the protection setting, byte 1 the register address
	CFG05_ROM93S_PROTECTION(2, 0x0000),
	// the value as bytes, low first: 0-1 delay, 2 VDD/VCC, 3 VPP
	CFG06_ROM27_OTP_VOLTAGE(4, 0x0000),
	// the value as bytes, low first: VPP in the high nibble of byte 1
	CFG07_GAL_DEVICE_VOLTAGE(2, 0x0000),
	MEMORY_HOLE(),
	PIC_ID(),
	// 0-2 fuses, 3 lock flags, 4-7 default calibration bytes
	CFG81_ATMEL_AVR_V0(8, 0xFFFF),
	// 0-13 config, 14-21 user ID, 23-36 verify masks
	CFG82_PIC18F(37, 0xFFFF),
	// 0-3 config words, 4-11 user ID, 12-15 calibration words, 18-25 verify masks
	CFG83_PIC_14BIT(26, 0x3FFF),
	// 0-1 config word, 2-9 user ID, 10-11 reset word, 12-13 backup word, 16-17 verify mask
	CFG84_PIC_12BIT(18, 0x0FFF),
	// 0-7 config, 9-16 verify masks, 17-24 user ID
	CFG85_PIC18J_ISP(25, 0xFFFF),
	CFG86_ATMEL_AVR_V1(2, 0xFFFF),
	CFG87_MCS51_40_SERIES(2, 0xFFFF),
	CFG88_ATMEL_MCS51_20(1, 0xFFFF),
	CFG89_SST_MCS51_40(2, 0xFFFF),
	CFG8A_WINBOND_MCU(1, 0xFFFF),
	CFG8B_ROM25L95_FUSES(1, 0xFFFF),
	CFG8C_SYNCMOS_LOCKS(1, 0xFFFF),
	CFG8D_SYNCMOS_ICSP_8_PAGES(2, 0xFFFF),
	CFG8E_SYNCMOS_ICSP_FUSES(8, 0xFFFF),
	// 0 page size, 1-9 protection register, 10-18 lockdown register, 19 kept
	CFG8F_AT45DB_LOCKS(20, 0xFFFF),
	CFG90_ROM25Q_FUSES(2, 0xFFFF),
	CFG91_ROM25Q_FUSES(3, 0xFFFF);

	/**
	 * Model of a PIC 14-bit chip, indexed by the active value (config word 4): each variant is its
	 * own model, so every case label is reachable.
	 */
	public static final byte[] PIC14BIT_MODELS = new byte[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

	/**
	 * Model of a PIC 12-bit chip, indexed like PIC14BIT_MODELS: each variant is its own model.
	 */
	public static final byte[] PIC12BIT_MODELS = new byte[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	// spinner positions to setting codes, as the config panels write them
	private static final int[] VPP_CODES = {0x40, 0x00, 0x30, 0x50, 0x10, 0x20};
	/**
	 * Has one more entry than VPP_CODES, so 0x60 is position 5 here and 0x20 moves to position 6.
	 */
	private static final int[] GAL_VPP_CODES = {0x40, 0x00, 0x30, 0x50, 0x10, 0x60, 0x20};
	private static final int[] VDD_CODES = {0x20, 0x10, 0x50, 0x00, 0x40, 0x30};
	/**
	 * Matched by exact value; for example, bytes 0x01 and 0xF4 give 500, which is position 4.
	 */
	private static final int[] DELAYS = {25, 50, 100, 200, 500, 1000};

	// ROM29 unlock mode codes: the last digit of the mode name
	private static final int UNLOCK_M401 = 1;
	private static final int UNLOCK_M403 = 3;

	/**
	 * Block size and blank word (low byte first), or -1 for the helper families.
	 */
	private final int size;
	private final int blank;
	/**
	 * Owned by the constant; getData and setData copy, so callers never share this array.
	 */
	private byte[] data;
	private int value;
	/**
	 * Device row the state belongs to, so a new chip starts from blank state.
	 */
	private int device = -1;
	/**
	 * PIC 12/14-bit: the reset or calibration words are programmed. AVR81: the default
	 * calibration was read.
	 */
	private boolean flag;
	/**
	 * ROM29: unlock mode. AVR81: address for the calibration byte. -1 while unset.
	 */
	private int setting;

	PicFamily() {
		// Helpers get size -1, so reset gives them four bytes of blank 0 and isActive returns
		// false.
		this(-1, 0);
	}

	PicFamily(int size, int blank) {
		this.size = size;
		this.blank = blank;
		// Called from the constructor, so every family starts with a blank block, a cleared flag
		// and setting -1.
		reset();
	}

	/**
	 * Config families are active; PIC_ID and MEMORY_HOLE only ride along.
	 */
	public boolean isActive() {
		return size >= 0;
	}

	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	/**
	 * Replaces the block, so its length may change (e.g. CNF8A and CNF8E store shorter blocks).
	 */
	public void setData(byte[] data) {
		this.data = Arrays.copyOf(data, data.length);
	}

	/**
	 * A new value or a new chip rebuilds the state; the same value on the same chip keeps edits.
	 */
	public void setValue(int value) {
		// The page count serves as the device key, so a different count is treated as a new chip.
		int device = ByteReader.getPageCount();
		if (value == this.value && device == this.device)
			return;
		this.value = value;
		this.device = device;
		// reset runs before the switch, so each case below overwrites only what it loads; the
		// other families keep a blank block.
		reset();
		switch (this) {
		// For example, value 0x1203 gives setting 0x03 and address 0x12.
		case CFG05_ROM93S_PROTECTION:
			// setting in bits 0-7, address in bits 8-15 (see CNF05.readValue)
			data = new byte[] {(byte) value, (byte) (value >> 8)};
			break;
		case CFG06_ROM27_OTP_VOLTAGE:
		case MEMORY_HOLE:
		case PIC_ID:
			data = ByteUtils.intToBytes(value);
			break;
		case CFG07_GAL_DEVICE_VOLTAGE:
			data = ByteUtils.shortToBytes(value);
			break;
		// Only bit 0 of the variant is used, so variant 3 sets byte 0 to 1; the other bytes stay
		// at the blank 0xFF.
		case CFG8F_AT45DB_LOCKS:
			// the page size bit starts as the variant expects
			data[0] = (byte) (value & 1);
			break;
		default:
			break;
		}
	}

	private void reset() {
		// the helpers hold their value as four bytes
		data = new byte[size < 0 ? 4 : size];
		// Even indices get the low blank byte and odd indices the high one, so blank 0x3FFF fills
		// FF 3F FF 3F.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 2 == 0 ? blank : blank >> 8);
		flag = false;
		setting = -1;
	}

	public void sendCommand(ChipCommand command, byte[] arguments) {
		switch (command) {
		case SET_ROM29_UNLOCK_M401:
			setting = UNLOCK_M401;
			break;
		case SET_ROM29_UNLOCK_M403:
			setting = UNLOCK_M403;
			break;
		case SET_ROM29_LOCK_TO:
			// The sector index comes from the command and the locked state from the first argument
			// byte.
			data[(Integer) command.getArgument(0)] = (byte) (arguments[0] != 0 ? 1 : 0);
			break;
		// Extra argument bytes are ignored, and sectors with no argument byte keep their flags.
		case SET_ROM29_LOCK_VECTOR:
			// one flag per sector as read from the chip, nonzero = locked
			for (int i = 0; i < Math.min(arguments.length, data.length); i++)
				data[i] = (byte) (arguments[i] != 0 ? 1 : 0);
			break;

		case SET_ROM93S_WPR_SETTING:
			data[0] = (byte) ((Boolean) command.getArgument(0) ? 1 : 0);
			break;
		case SET_ROM93S_WPR_ADDR:
			// one byte from the panel, or the int bytes of a range end
			data[1] = arguments[0];
			break;

		// Reads the first four argument bytes, low first; copyOfRange fills with zeros when fewer
		// are given.
		case SET_AVR81_CALIBRATION:
			// the range end is the address the calibration byte goes to; the tag is not needed
			setting = toInt(arguments, 0);
			break;
		case SET_AVR81_DEF_CALIBR_STATE:
			flag = (Boolean) command.getArgument(0);
			break;
		case SET_AVR81_DEF_CALIBR_BYTES:
			// Bytes 4 to 7 hold the default calibration; at most four argument bytes are taken.
			System.arraycopy(arguments, 0, data, 4, Math.min(arguments.length, 4));
			break;
		case CLEAR_AVR81_DEF_CALIBR:
			// Sets the bytes back to 0xFF and marks the calibration as not read.
			Arrays.fill(data, 4, 8, (byte) 0xFF);
			flag = false;
			break;

		case SET_PIC_ALL_USERID:
			// Copies up to eight user ID bytes at the family's offset; families without user IDs
			// throw.
			System.arraycopy(arguments, 0, data, userIdOffset(command), Math.min(arguments.length, 8));
			break;
		case UPDATE_PIC_ALL_USERID:
			// Writes one two-byte word. For example, CFG83 with tag CNF83_USERID_3 writes bytes 4
			// + 2*2 = 8 and 9.
			System.arraycopy(arguments, 0, data,
					userIdOffset(command) + 2 * wordIndex(command.getArgument(0)), 2);
			break;
		case UPDATE_PIC14BIT_CALIBR_WORD:
			// an edited calibration word is programmed with the config
			System.arraycopy(arguments, 0, data, 12 + 2 * wordIndex(command.getArgument(0)), 2);
			flag = true;
			break;
		case UPDATE_PIC12BIT_RESET_VECTOR:
			System.arraycopy(arguments, 0, data, 10, 2);
			flag = true;
			break;

		default:
			// Any command not listed, including the read commands, throws with the family and
			// command names.
			throw unsupported(command);
		}
	}

	public Object readCommand(ChipCommand command) {
		switch (command) {
		case GET_ROM29_UNLOCK_MODE:
			// M401 until a mode is chosen
			return (setting < 0) ? UNLOCK_M401 : setting;
		case GET_ROM29_LOCK_BYTE:
			// bit i set when sector i is locked
			int locks = 0;
			// Only the first eight bytes count; for example, sectors 0 and 3 locked give 0x09.
			for (int i = 0; i < 8; i++)
				if (data[i] != 0) locks |= 1 << i;
			return locks;

		case GET_ROM93S_WPR_SETTING:
			return data[0] & 0xFF;
		case GET_ROM93S_WPR_ADDR:
			return data[1] & 0xFF;

		case GET_EPROM_SETTINGS_TO_SELECT:
			switch ((CheckLevels.EpromIndex) command.getArgument(0)) {
			// VPP is the high nibble of byte 3 and VDD the high nibble of byte 2; VCC is the low
			// nibble of byte 2, shifted up to compare with the same codes. For example, byte 2 =
			// 0x52 gives VDD 0x50 at position 2 and VCC 0x20 at position 0.
			case VPP:
				return position(VPP_CODES, data[3] & 0xF0);
			case VDD:
				return position(VDD_CODES, data[2] & 0xF0);
			case VCC:
				return position(VDD_CODES, (data[2] & 0x0F) << 4);
			default:
				// the panel stores the delay high byte first
				return position(DELAYS, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
			}
		case GET_GAL_SETTINGS_TO_SELECT:
			return position(GAL_VPP_CODES, data[1] & 0xF0);

		case GET_AVR81_CALIBR_BYTE:
			return data[4] & 0xFF;
		case GET_AVR81_CALIBR_ADDR_STRING:
			// Four upper-case hex digits with no prefix, so setting 0x3F gives "003F".
			return (setting < 0) ? HexFormat.getString(R.string.info_not_available)
					: HexFormat.toHexPadded(setting, "", 4);
		case GET_AVR81_CALIBR_STATE_STRING_ID:
			// "Not read yet" takes priority over the address state; once the calibration is read,
			// an unset address shows as disabled.
			if (!flag)
				return R.string.info_not_read_yet;
			return (setting < 0) ? R.string.label_disabled : R.string.label_enabled;
		case GET_AVR81_DEF_CALIBR_BYTES:
			return Arrays.copyOfRange(data, 4, 8);

		case GET_PIC18F_LOW_CONFIG:
			// the first and the second half of the 14 config bytes
			return Arrays.copyOfRange(data, 0, 7);
		case GET_PIC18F_HIGH_CONFIG:
			return Arrays.copyOfRange(data, 7, 14);
		case GET_PIC18J_CFG_BYTES:
			return Arrays.copyOf(data, 8);

		case GET_PIC_ALL_USERID:
			int offset = userIdOffset(command);
			return Arrays.copyOfRange(data, offset, offset + 8);
		case GET_PIC_RESET_PROGRAMMING_STATE:
			// families without reset or calibration words are never in that state
			return flag && (this == CFG83_PIC_14BIT || this == CFG84_PIC_12BIT);
		case GET_PIC14BIT_USERID_STRING_AT:
			// Word n of the user ID starts at byte 4 + 2n, so n = 1 reads bytes 6 and 7.
			return wordString(4 + 2 * (Integer) command.getArgument(0));
		case GET_PIC12BIT_USERID_STRING_AT:
			return wordString(2 + 2 * (Integer) command.getArgument(0));

		case GET_PIC14BIT_CFG_WORD_AT:
			// Returned as a short, so the word 0xFFFF reads as -1.
			return word(2 * (Integer) command.getArgument(0));
		case GET_PIC14BIT_CALIBR_WORD_STRING:
			return wordString(12 + 2 * (Integer) command.getArgument(0));
		case GET_PIC14BIT_CALIBR_STATE_STRING_ID:
		case GET_PIC12BIT_CALIBR_STATE_STRING_ID:
			return flag ? R.string.label_enabled : R.string.label_disabled;

		case GET_PIC12BIT_CFG_WORD:
			return word(0);
		case GET_PIC12BIT_RC_WORD_STRING:
			// 0 the word at the reset address, 1 its backup
			return wordString(10 + 2 * (Integer) command.getArgument(0));
		case GET_PIC12BIT_RESET_VECTOR_AS_ARRAY:
			return Arrays.copyOfRange(data, 10, 12);
		// For example, 1024 program words give "3FF".
		case GET_PIC12BIT_RESET_ADDR_FOR:
			// the last program word; the variant is already in the memory size
			return HexFormat.toHexPadded(programWords() - 1, "", 3);
		// With 1024 words, user ID 0 is at "400" and index 4 is at "404".
		case GET_PIC12BIT_USERID_ADDR_AT:
			// user IDs 0-3 follow the program memory, 4 is the calibration backup
			return HexFormat.toHexPadded(programWords() + (Integer) command.getArgument(0), "", 3);

		case GET_AT45DB_POW2_BYTE:
			return (byte) (data[0] & 1);
		case GET_AT45DB_AB_PROTECT_BYTE:
			return data[1];
		case GET_AT45DB_AB_LOCKDOWN_BYTE:
			return data[10];
		case GET_AT45DB_PROTECT_VECTOR_AS_INT:
			// The protection vector is bytes 2 to 5 and the lockdown vector is bytes 11 to 14,
			// each read low byte first.
			return toInt(data, 2);
		case GET_AT45DB_LOCKDOWN_VECTOR_AS_INT:
			return toInt(data, 11);

		case GET_MEMORY_HOLE_VALUE:
			// the value (the scheme's variant) is the hidden 4K page, e.g. 14 gives E000-EFFF
			return (command.getArgument(0) == ImageBuffers.BankPhase.START)
					? value << 12 : (value << 12) + 0xFFF;

		default:
			throw unsupported(command);
		}
	}

	/**
	 * User ID offset in the block of the PIC families.
	 */
	private int userIdOffset(ChipCommand command) {
		switch (this) {
		case CFG82_PIC18F: return 14;
		case CFG83_PIC_14BIT: return 4;
		case CFG84_PIC_12BIT: return 2;
		case CFG85_PIC18J_ISP: return 17;
		default: throw unsupported(command);
		}
	}

	/**
	 * Word index named by a config field tag; other tags give word 0.
	 */
	private static int wordIndex(Object tag) {
		switch ((CheckLevels.ConfigBit) tag) {
		// CNF83_CALWORD1 shares index 1 with the second user ID, so it selects the second
		// calibration word.
		case CNF83_USERID_2: case CNF84_USERID_2: case CNF83_CALWORD1:
			return 1;
		case CNF83_USERID_3: case CNF84_USERID_3:
			return 2;
		case CNF83_USERID_4: case CNF84_USERID_4:
			return 3;
		// Any other tag gives word 0 rather than an error; a tag of another type throws
		// ClassCastException.
		default:
			return 0;
		}
	}

	/**
	 * Program memory size in words (16-bit word memory under flag 31).
	 */
	private static int programWords() {
		// For example, a size of 2048 becomes 1024 when ztc.b(31) is true.
		return DeviceMode.BASE.getSize() / (ztc.b(31) ? 2 : 1);
	}

	/**
	 * The word at offset, low byte first.
	 */
	private short word(int offset) {
		// For example, bytes 0xFF and 0x3F give 0x3FFF.
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
	}

	private String wordString(int offset) {
		// Padded to four digits, so the word 0x00A5 shows as "00A5".
		return HexFormat.toHex(word(offset), "", false);
	}

	/**
	 * Four bytes from offset as an int, low byte first.
	 */
	private static int toInt(byte[] bytes, int offset) {
		// For example, bytes 01 02 00 00 give 0x201.
		return ByteBuffer.wrap(Arrays.copyOfRange(bytes, offset, offset + 4))
				.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Spinner position of a setting code; an unknown code selects the first position.
	 */
	private static int position(int[] codes, int code) {
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == code) return i;
		return 0;
	}

	private UnsupportedOperationException unsupported(ChipCommand command) {
		return new UnsupportedOperationException(name() + ": " + command);
	}
}
