/*
 * Reads one device row by id into final fields, splitting the integer columns that hold words and
 * codes into byte arrays. The constructor also configures CheckLevels.SelectionInfo from the row's
 * description, device type and data bank count. It then reads back that class's suffix and image
 * name, so that shared state reflects the most recently built record.
 */
package unnamed;

import android.database.Cursor;

import java.util.Arrays;

import su.norlarel.wizardprog.WPA9n;

public final class DeviceRecord {

	private static final String TAG = "lh";

	final int family;
	final String name;
	private final String description;
	final String vendorName;
	final String vendorFullName;

	final int vendorCode;
	final int codeBanks;
	final int dataBanks;
	final int configBanks;
	private final int primarySize;
	private final int secondarySize;
	private final int tertiarySize;
	final short readBlockSize;
	final short writeBlockSize;
	final int idLength;

	final int[] sizes;
	final boolean[] enabledFlags;

	final byte[] codeBytes;
	final byte[] userBytes;
	final byte[] idBytes;
	final byte[] configData;
	private final byte[] lockBytes;
	final byte[] signature;
	private final byte[] rawCode;
	final byte[] trimmedCode;

	final String fullName;
	final String packageImageName;

	final byte[] placementCodes = new byte[4];
	final int deviceId;

	final int extraCount;

	/**
	 * Throws InstantiationError unless exactly one row matches. The cursor is closed before that
	 * throw and again at the end of a normal run.
	 */
	DeviceRecord(final int deviceId) {
		Cursor cursor = WPA9n.getDbHelper().queryDeviceById(deviceId);
		if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
			cursor.close();
			throw new InstantiationError(TAG + ": no one devices extracted from DB!");
		}

		this.deviceId = deviceId;
		family = cursor.getInt(cursor.getColumnIndex("aa"));
		// Only the name column uses getColumnIndexOrThrow, so a missing name column fails here
		// with IllegalArgumentException.
		name = cursor.getString(cursor.getColumnIndexOrThrow("dd"));
		description = cursor.getString(cursor.getColumnIndex("ee"));
		vendorName = cursor.getString(cursor.getColumnIndex("yy"));
		vendorFullName = cursor.getString(cursor.getColumnIndex("zz"));
		vendorCode = cursor.getInt(cursor.getColumnIndex("wtf"));

		final int columnCodeBanks = cursor.getColumnIndex("cc");
		final int columnDataBanks = cursor.getColumnIndex("bb");
		final int columnConfigBanks = cursor.getColumnIndex("ff");
		final int columnCodeBanksSize = cursor.getColumnIndex("gg");
		final int columnDataBanksSize = cursor.getColumnIndex("hh");
		final int columnConfigBanksSize = cursor.getColumnIndex("ii");
		final int columnConfigStart = cursor.getColumnIndex("kk");
		final int columnLockAddress = cursor.getColumnIndex("ll");
		final int columnTotalSize = cursor.getColumnIndex("rr");
		final int columnCodeBytes = cursor.getColumnIndex("jj");
		final int columnUserBytes = cursor.getColumnIndex("mm");
		final int columnIdBytes = cursor.getColumnIndex("nn");
		final int columnConfigData = cursor.getColumnIndex("oo");
		final int columnLockBytes = cursor.getColumnIndex("pp");
		final int columnRawCode = cursor.getColumnIndex("qq");
		final int columnAppId = cursor.getColumnIndex("tt");
		final int columnDeviceType = cursor.getColumnIndex("vv");
		final int columnType2 = cursor.getColumnIndex("uu");
		final int columnSignature = cursor.getColumnIndex("ss");
		final int columnExtraCount = cursor.getColumnIndex("ww");

		codeBanks = cursor.getInt(columnCodeBanks);
		dataBanks = cursor.getInt(columnDataBanks);
		configBanks = cursor.getInt(columnConfigBanks);
		primarySize = cursor.getInt(columnCodeBanksSize);
		secondarySize = cursor.getInt(columnDataBanksSize);
		tertiarySize = cursor.getInt(columnConfigBanksSize);
		readBlockSize = cursor.getShort(columnConfigStart);
		writeBlockSize = cursor.getShort(columnLockAddress);
		idLength = cursor.getInt(columnTotalSize);

		// Sizes are kept in primary, secondary, tertiary order, and a bank counts as enabled
		// exactly when its size is nonzero.
		sizes = new int[] {primarySize, secondarySize, tertiarySize};
		enabledFlags = new boolean[] {primarySize != 0, secondarySize != 0, tertiarySize != 0};

		// Each of these columns holds a 16-bit word split into two bytes by shortToBytes.
		// ByteReader treats index 0 as the low byte.
		codeBytes = ByteUtils.shortToBytes(cursor.getInt(columnCodeBytes));
		userBytes = ByteUtils.shortToBytes(cursor.getInt(columnUserBytes));
		idBytes = ByteUtils.shortToBytes(cursor.getInt(columnIdBytes));
		configData = ByteUtils.shortToBytes(cursor.getInt(columnConfigData));
		lockBytes = ByteUtils.shortToBytes(cursor.getInt(columnLockBytes));

		signature = ByteUtils.intToBytes(cursor.getInt(columnSignature));
		rawCode = ByteUtils.intToBytes(cursor.getInt(columnRawCode));
		// trimData reads rawCode and idLength, so it must run after both are assigned.
		trimmedCode = trimData();

		final int deviceType = cursor.getInt(columnDeviceType);
		// Must run before fullName and packageImageName are set, since both read back from
		// SelectionInfo.
		CheckLevels.SelectionInfo.configure(description, deviceType, dataBanks);

		fullName = name + CheckLevels.SelectionInfo.getSuffix();
		packageImageName = CheckLevels.SelectionInfo.getImageName();

		// Each placement code keeps only the low 8 bits of its source, and slot 2 is set to zero.
		placementCodes[0] = (byte) (cursor.getInt(columnAppId) & 0xFF);
		placementCodes[1] = (byte) (cursor.getInt(columnType2) & 0xFF);
		placementCodes[2] = 0;
		placementCodes[3] = (byte) (deviceType & 0xFF);
		extraCount = cursor.getInt(columnExtraCount);

		cursor.close();
	}

	/**
	 * Drops trailing zero bytes of the raw code when no total size is given,
	 * otherwise takes the first idLength bytes. */
	private byte[] trimData() {
		// Example: raw {0x12, 0x34, 0, 0} with idLength 0 gives {0x12, 0x34}. When byte 0 is zero
		// and idLength is 0, the result is empty.
		if (rawCode[0] != 0 && idLength == 0) {

			// Scans down from index 3 to the last nonzero byte. rawCode[0] is nonzero in this
			// branch, so the loop stops at index 0 at the latest and the result has at least one
			// byte.
			int codeSize;

			for (codeSize = 3; codeSize >= 0; codeSize--)
				if (rawCode[codeSize] != 0)
					break;

			return Arrays.copyOfRange(rawCode, 0, codeSize + 1);
		}

		// copyOfRange pads with zeros, so a idLength of 6 gives the four raw bytes plus two
		// zeros; a negative size throws.
		return Arrays.copyOfRange(rawCode, 0, idLength);
	}
}
