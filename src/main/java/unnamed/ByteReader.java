/*
 * Holds the selected device's record as a static singleton and answers queries about it through
 * static getters. init must run first, because every getter reads the instance and fails before
 * init has set it. init loads the record, resets the image buffers, copies the four two-byte
 * config words and derives the chip ID. Config words come from the record until enableOverride is
 * called. After that, getConfigBytes and readWord return the entries in configBytes, and
 * setConfigBytes can replace those entries one at a time.
 */
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import su.norlarel.wp.struct.ztc;

public final class ByteReader {

	private static final String TAG = "lg";

	private static ByteReader instance;

	private DeviceRecord record;

	/**
	 * Four two-byte config words, indexed by config number minus one. init fills them from the
	 * record, and they are read only while overridden is true.
	 */
	private byte[][] configBytes = new byte[][] {{0,0}, {0,0}, {0,0}, {0,0}};
	private byte[] chipId;
	private boolean overridden;
	private int dataReadBlockSize;
	private int dataWriteBlockSize;




	private ByteReader(DeviceRecord deviceRecord) {
		this.record = deviceRecord;
	}

	/**
	 * The order matters: the record must exist before ztc reads extraCount, and
	 * computeChipId reads config word 4, so it runs after the copy.
	 */
	public static void init(final int deviceId, final Context ctx) {

		instance = new ByteReader(new DeviceRecord(deviceId));
		ztc.initialize(instance.record.extraCount, ctx);

		ImageBuffers.init();

		CheckLevels.ControlBinder.saveState();

		ChipConfig.readCurrentId();
		CheckLevels.ConnectMode.select(CheckLevels.ConnectMode.ZIF);

		// Override is cleared before the copy loop so getConfigBytes hands back the record's own
		// arrays, not the previous device's entries. The slots then share those arrays with the
		// record rather than holding copies.
		instance.overridden = false;
		for (int i = 0; i < 4; i++)
			instance.configBytes[i] = getConfigBytes(i + 1);
        instance.chipId = computeChipId();

		instance.dataReadBlockSize = clampBankSize(instance.record.readBlockSize);
		instance.dataWriteBlockSize = clampBankSize(instance.record.writeBlockSize);
	}

	/**
	 * With one or two code banks the block size is capped at bank 1's size, so a base of 256 with
	 * sizes[1] of 128 gives 128, and a zero bank 1 size gives 0. Any other bank count keeps the
	 * base size.
	 */
	private static int clampBankSize(short baseSize) {
		int size = baseSize;
		return (instance.record.codeBanks == 1 || instance.record.codeBanks == 2)
				? Math.min(size, instance.record.sizes[1]) : size;
	}

	public static byte[] getPlacementCodes() {
		return instance.record.placementCodes;
	}

	public static byte getFirstConfigByte() {
		return (byte) (instance.record.dataBanks & 0xFF);
	}

	public static byte getSecondConfigByte() {
		return (byte) (instance.record.configBanks & 0xFF);
	}

	public static boolean[] getEnabledFlags() {
		return instance.record.enabledFlags;
	}

	/**
	 * Indexes outside 0..2 give 0 instead of throwing.
	 */
	public static int getBankSize(int bankIndex) {
		return (bankIndex >= 0 && bankIndex <= 2) ? instance.record.sizes[bankIndex] : 0;
	}

	/**
	 * configIndex is 1-based. While overridden, an index outside 1..4 throws
	 * ArrayIndexOutOfBoundsException; otherwise such an index gets a fresh {0, 0}.
	 */
	public static byte[] getConfigBytes(int configIndex) {

		if (instance.overridden)
			return instance.configBytes[configIndex - 1];

		switch (configIndex) {
			case 1:
				return instance.record.codeBytes;
			case 2:
				return instance.record.userBytes;
			case 3:
				return instance.record.idBytes;
			case 4:
				return instance.record.configData;
			default:
				return new byte[]{0, 0};
		}
	}

	public static int getVendorCode() {
		return instance.record.vendorCode;
	}

	public static String getVendorName() {
		return instance.record.vendorName;
	}

	public static String getVendorFullName() {
		return instance.record.vendorFullName;
	}

	public static String getChipName() {
		return instance.record.name;
	}

	public static String getFullName() {
		return instance.record.fullName;
	}

	public static int getBankCount() {
		return instance.record.codeBanks;
	}

	/**
	 * The resolver is fed the first config byte as the family, config word 1 and the chip name as
	 * its prefix.
	 */
	public static String getChipTypeName() {
		return new DeviceNameResolver() {
			@Override
			public int getFamily() {
				return getFirstConfigByte() & 0xFF;
			}

			@Override
			public int getConfigWord() {
				return readWord(1);
			}

			@Override
			public String getPrefix() {
				return getChipName();
			}
		}.resolveName();
	}

	public static String getPackageDescription() {
		return CheckLevels.SelectionInfo.getDescription();
	}

	public static int getPageCount() {
		return instance.record.deviceId;
	}

	public static String getPackageImageName() {
		return instance.record.packageImageName;
	}

	public static int getIdLength() {
		return instance.record.idLength;
	}

	public static byte[] getChipId() {
		return instance.chipId;
	}

	public static int getWriteBlockSize() {
		return instance.record.writeBlockSize;
	}

	public static int getDataWriteBlockSize() {
		return instance.dataWriteBlockSize;
	}

	public static int getReadBlockSize() {
		return instance.record.readBlockSize;
	}

	public static int getDataReadBlockSize() {
		return instance.dataReadBlockSize;
	}

	/**
	 * Byte 1 is the high half and byte 0 the low half, so {0x34, 0x12} gives 0x1234. Both branches
	 * yield the same value, since getConfigBytes already checks overridden.
	 */
	public static int readWord(int index) {

		int code;

		if (instance.overridden)
			code = ((instance.configBytes[index - 1][1] & 0xFF) << 8) |
					(instance.configBytes[index - 1][0] & 0xFF);
		else
			code = ((getConfigBytes(index)[1] & 0xFF) << 8) |
					(getConfigBytes(index)[0] & 0xFF);

		return code & 0xFFFF;
	}

	/**
	 * True when the high nibble of the first config byte is 6, for example 0x63.
	 */
	public static boolean isPicFamily() {
		return (getFirstConfigByte() & 0xF0) == 0x60;
	}

	public static boolean isExtended() {
		return instance.record.codeBanks == 1 && instance.record.enabledFlags[1];
	}

	public static boolean isNotDefault() {
		return instance.record.userBytes[1] != 0x30;
	}

	/**
	 * Reads the four signature bytes as one little-endian int.
	 */
	public static int getAppIdValue() {
		return ByteBuffer.wrap(instance.record.signature).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public static void enableOverride() {
		instance.overridden = true;
	}

	public static void disableOverride() {
		instance.overridden = false;
	}

	/**
	 * index is 1-based like getConfigBytes, and the array is stored by reference. The entry takes
	 * effect only while override is enabled.
	 */
	public static void setConfigBytes(int index, byte[] bytes) {
		instance.configBytes[index - 1] = bytes;
	}

	/**
	 * Byte 0 of config word 4 is sign-extended on widening to int, so 0x90 becomes negative and
	 * fails the 0x2C test. An LF part with 0x30 and ztc.b(15) false is stored as 0x40. A chip with
	 * PIC_ID but without ztc.b(2) gets {-1, -1, 0, 0}, and any other chip gets the record's
	 * trimmed code.
	 */
	private static byte[] computeChipId() {

		ChipConfig chip = ChipConfig.findByCurrentId();

		if (chip.hasChip(PicFamily.PIC_ID) && ztc.b(2)) {

			int chipId = getConfigBytes(4)[0];
			if (!ztc.b(15) && chipId > 0x2C && getChipName().contains("LF"))
				chipId += 0x10;
			
			chip.setChipValue(PicFamily.PIC_ID, chipId);
			
			return chip.getChipData(PicFamily.PIC_ID);
			
		} else if (chip.hasChip(PicFamily.PIC_ID))
			return new byte[] {-1, -1, 0, 0};
		
		return instance.record.trimmedCode;
	}

}
