/*
 * Static state for three memory banks: heap buffers, byte-sum checksums, mapped buffers, channels
 * and bit sets. init clears the buffers, checksums and bit sets. openBanks creates a file per
 * active bank and maps it read-write, and flushBanks copies that file into the bank's heap buffer
 * and records its checksum. For each bank active per ChipOption, openBanks must precede
 * flushBanks, and buffers[i] must be a non-null heap buffer by then.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPADeviceConsole;
import su.norlarel.wizardprog.WPAOperation;

/**
 * Static state for up to three memory banks, each slot indexed by DeviceMode ordinal; the arrays must
 * stay three long.
 */
public final class ImageBuffers {

	private static final String TAG = "le";

	public static ByteBuffer[] buffers = new ByteBuffer[] {null, null, null};
	public static long[] checksums = new long[] {0, 0, 0};
	public static MappedByteBuffer[] mappedBuffers = new MappedByteBuffer[] {null, null, null};
	public static FileChannel[] channels = new FileChannel[] {null, null, null};

	public static PatternSearch store = PatternSearch.getInstance();
	public static SparseBitSet[] bitSets = new SparseBitSet[3];
	public static Counter errorCounter = new Counter();

	private static RandomAccessFile[] files = new RandomAccessFile[] {null, null, null};

	/**
	 * The constructor calls DeviceMode.init, so each init call reinitialises DeviceMode before the
	 * arrays are cleared.
	 */
	private ImageBuffers() {
		DeviceMode.init();
	}

	/**
	 * userIdBank and lockBank follow configBank in consecutive order.
	 */
	public interface BankIndex {

		int baseBank = DeviceMode.BASE.ordinal();
		int dataBank = DeviceMode.DATA.ordinal();
		int extraBank = DeviceMode.EXTRA.ordinal();
		int configBank = DeviceMode.CONFIG.ordinal();
		int userIdBank = configBank + 1;
		int lockBank = userIdBank + 1;
	}

	/**
	 * Mapped buffers, channels and files are not reset here.
	 */
	public static void init() {
		WPA9n.setActiveBuffers(new ImageBuffers());
		for (int i = 0; i < 3; i++) {
			buffers[i] = null;
			checksums[i] = 0L;
			bitSets[i] = null;
		}

	}

	/**
	 * Banks of size 0 are skipped; every other bank must already have a buffer.
	 */
	public static void rewindAll() {
		for (DeviceMode a : DeviceMode.values())
			if (a.getSize() != 0)
				buffers[a.ordinal()].rewind();
	}

	public static boolean hasErrors() {
		return errorCounter.getCount() != 0;
	}

	public static void startBankTask(int action, WPADeviceConsole console) {
		MemoryFillTask fillTask = new MemoryFillTask(console, action);
		fillTask.execute();
	}

	public static void openBanks() {
		for (int i = 0; i < 3; i++) {

			if (!WPAOperation.ChipOption.isActiveAt(i))
				continue;

			final String ext1 = "." + DeviceMode.ofIndex(i).toString();
			final String ext2 = "." + DeviceMode.ofIndex(i).getDisplayName();

			try {

				File dir = WPA9n.getStorage().getInternalDir();

				// Removes files from earlier runs whose names end with this bank's enum name or
				// display name, so at most one image per bank stays in the directory.
				String[] oldFiles = dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File file, String name) {
						return name.endsWith(ext1) || name.endsWith(ext2);
					}
				});

				if (oldFiles != null && oldFiles.length != 0)
					for (String s : oldFiles)
						new File(dir, s).delete();

				// The file is named after the chip and the bank's enum name, so it matches ext1
				// and is deleted by the next openBanks.
				File file = new File(dir, ByteReader.getChipName() + "." + DeviceMode.ofIndex(i).toString());

				files[i] = new RandomAccessFile(file, "rw");
				channels[i] = files[i].getChannel();
				// The mapped length comes from getSize(); mapping past the end of the file
				// extends the file to that size.
				mappedBuffers[i] = channels[i].map(FileChannel.MapMode.READ_WRITE, 0, DeviceMode.ofIndex(i).getSize());

			} catch (FileNotFoundException e) {
				// A missing file and other I/O errors are rethrown as CodedException with
				// different codes.
				throw new CodedException(8105);
			} catch (IOException e) {
				throw new CodedException(8106);
			}
		}
	}

	public static void flushBanks() {
		for (int i = 0; i < 3; i++) {

			if (!WPAOperation.ChipOption.isActiveAt(i))
				continue;

			// force writes mapped changes to the file before the channel read. The read starts at
			// channel position 0, because mapping does not move the position.
			mappedBuffers[i].force();
			mappedBuffers[i].rewind();

			try {
				channels[i].read(buffers[i]);
				channels[i].close();

				if (files[i] != null) {
					files[i].close();
				}
			} catch (IOException e) {
				throw new CodedException(8408, "bank#" + i, e);
			}

			mappedBuffers[i] = null;
			files[i] = null;

			// The checksum adds every byte of the backing array as unsigned, so {0xFF, 0x01} gives
			// 256. array() requires a heap-backed buffer.
			buffers[i].rewind();
			byte[] bytes = buffers[i].array();

			long sum = 0;

			for (byte b : bytes)
				sum += (b & 0xFF);

			checksums[i] = sum;
		}

		// Requests collection after the mapped buffer references are dropped.
		System.gc();
	}

	public enum BankPhase {
		START,
		END
	}

}
