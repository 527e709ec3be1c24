/*
 * Parses an Intel HEX file into an image buffer and returns the unsigned byte sum of that buffer,
 * which is also stored in ImageBuffers.checksums. compute counts lines first so parsing can report
 * 100 progress steps, then picks a loader: a BufferWriter mapping fileRange onto bufferRange of
 * one bank, or a WriterFactory loader for the current mode. After parsing it checks that bytes
 * arrived, publishes the per-bank counts through setResults and applies chip-specific fixes before
 * summing.
 */
package unnamed;

import android.app.Activity;

import com.wizardprog.mobile.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.Arrays;

import su.norlarel.wp.struct.ztc;

public class FileChecksumTask extends HexLoadTask {

	private static final String TAG = "kp";

	private AddressRange fileRange, bufferRange;
	private int step;

	FileChecksumTask(Activity context, AddressRange fileRange, AddressRange bufferRange) {
		super(context);
		this.fileRange = fileRange;
		this.bufferRange = bufferRange;
	}

	@Override
	protected boolean needsWarning() {
		return true;
	}

	@Override
	protected Long compute() {

		Long res = 0L;
		// A negative index selects the writer-factory path and rebuilds bufferRange from the size of
		// bank 0.
		int bankIdx = getBankIndex() - 1;

		try {
			postProgress(0);

			int linesCount = countLines(file);
			postProgress(1);

			setScale(100);
			// E.g. 1000 lines give step 10, so steps are reported at the first line above 0, above
			// 10, above 20 and so on; under 100 lines every line advances a step.
			step = linesCount / 100;
			IntelHexReader hexp = new IntelHexReader(file);
			hexp.setLineListener(new IntelHexReader.LineListener() {
				int currStep = 0;

				@Override
				public void onLine(int lineNum) {
					if (lineNum == 0)
						notifyProgress(100);
					else if (lineNum > step * currStep) notifyProgress(currStep++);
				}
			});

			MemoryLoader dest = null;

			if (bankIdx < 0) {
				DeviceMode mode = DeviceMode.ofIndex(0);
				int len = mode.getSize();

				// The bank 0 length is cut by one when ztc.b(31) is true, before bufferRange is
				// rebuilt from it.
				if (ztc.b(31)) len -= 1;

				bufferRange = new AddressRange(len - 1, 32);
				dest = WriterFactory.withMode(getMode()).create();
			} else {
				((Buffer) ImageBuffers.buffers[bankIdx]).rewind();
				dest = new BufferWriter(bankIdx);
			}

			// Only the factory path can leave dest null, and that fails with a message.
			if (dest == null) {
				setMessage(HexFormat.getString(R.string.err_hexp_no_handler));
				return -1L;
			}

			hexp.setHandler(dest);
			hexp.read();

			// A stopped parse cancels the task and sets a message, yet counting and summing still
			// go on.
			if (hexp.isStopped()) {
				cancel();
				setMessage(HexFormat.getString(R.string.err_hexp_data_lost));
			}

			long[] byteCounts = dest.getRegionStamps();

			// The factory path fails only when no bank got any byte; the bank path fails when its
			// own bank got none.
			if (bankIdx < 0) {
				long sum = 0;
				for (long x : byteCounts) {
					sum += x;
				}
				if (sum <= 0) {
					setMessage(HexFormat.getString(R.string.err_hexp_data_out));
					return -1L;
				}
			} else
			if (byteCounts[bankIdx] == 0) {
				setMessage(HexFormat.getString(R.string.err_hexp_data_out));
				return -1L;
			}

			setResults(byteCounts);

			// On CNF8E with ztc.b(16), the memory hole from its start offset to its end offset
			// inclusive is reset to 0xFF.
			if (bankIdx >= 0 && ChipConfig.findByCurrentId().equals(ChipConfig.CNF8E) && ztc.b(16)) {
				int sOfs = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.START));
				int eOfs = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.END)) + 1;
				Arrays.fill(ImageBuffers.buffers[bankIdx].array(), sOfs, eOfs, (byte)0xFF);
			}

			if (ByteReader.isPicFamily()) {
				// The CNF83 or CNF84 mask applies to the base bank from bufferRange start to its
				// limit; on the factory path that start comes from the rebuilt range.
				int flags = 0;
				switch (ChipConfig.findByCurrentId()) {
					case CNF83:
						flags = 0x3F;
						break;
				case CNF84:
						flags = 0x0F;
						break;
				default:
					flags = 0;
					break;
				}
				if (flags != 0) {
					// keep only the valid bits of every odd byte
					for (int i = bufferRange.getStart(); i < ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].limit(); i++) {
						if ((i & 1) != 0)
							ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].array()[i] &= flags;
					}
				}
			}

			if (bankIdx < 0) {
				// For first config bytes 0x63 to 0x65 the factory path also refreshes the data
				// bank checksum when DATA is enabled.
				switch(ByteReader.getFirstConfigByte()) {
					case 0x63:
					case 0x64:
					case 0x65:
						if (DeviceMode.DATA.isEnabled()) {
							((Buffer) ImageBuffers.buffers[ImageBuffers.BankIndex.dataBank]).rewind();
							byte[] bytes = ImageBuffers.buffers[ImageBuffers.BankIndex.dataBank].array();
							long sum = 0L;
							for (byte b : bytes) {
								sum += b & 0xFF;
							}
							ImageBuffers.checksums[ImageBuffers.BankIndex.dataBank] = sum;
						}
						break;

				}
			}
			bankIdx = bankIdx < 0 ? 0 : bankIdx;
			((Buffer) ImageBuffers.buffers[bankIdx]).rewind();
			byte[] bytes = ImageBuffers.buffers[bankIdx].array();
			long sum = 0L;
			for (byte b : bytes) {
				sum += b & 0xFF;
			}
			res = ImageBuffers.checksums[bankIdx] = sum;

		} catch (FileNotFoundException e) {
			return -1L;
		} catch (IOException e) {
			return -1L;
		} catch (StopException e) {
			res = -1L;
			setMessage(e.getMessage());
		}

		return res;
	}

	/**
	 * Counts '\n' bytes and reports a step about every length/100 bytes; 'abc' gives 1, 'a\nb\n'
	 * gives 2 and an empty file 0.
	 */
	private int countLines(File file) throws IOException {
		byte[] buffer = new byte[1024];
		int count = 0;
		boolean empty = true;

		final long length = file.length();
		setScale(100);
		final long brk = length / 100L;

		InputStream is = new BufferedInputStream(new FileInputStream(file));

		try {
			int progr = 0;
			int idx = 0, rd;
			while ((rd = is.read(buffer)) != -1) {
				for (int i = 0; i < rd; ++i) {
					if (idx++ > progr * brk) notifyProgress(progr++);
					if (buffer[i] == '\n') ++count;
				}
				empty = false;
			}
		} finally {
			is.close();
		}
		return count == 0 && !empty ? 1 : count;
	}

	/**
	 * Copies HEX records into ImageBuffers.buffers[index], moved from fileRange start to bufferRange
	 * start, and counts copied bytes in regionStamps.
	 */
	public class BufferWriter extends MemoryLoader {

		private final String tag = BufferWriter.class.getSimpleName();

		private final int index;
		private long writes, lastWrite, length;

		BufferWriter(int index) {
			this.index = index;
			writes = lastWrite = 0L;
			length = capacityOf(index);

			// Non-zero modes pre-fill from bufferRange start to the limit, with 0x00 in mode 2 and
			// 0xFF otherwise; mode 0 keeps the current content.
			if (getMode() != 0) {
				byte pattern = (byte)(getMode() == 2 ? 0x00 : 0xFF);
				int start = bufferRange.getStart();
				int len = ImageBuffers.buffers[index].limit();
				Arrays.fill(ImageBuffers.buffers[index].array(), start, len, pattern);

				// For bank 0 of a PIC chip filled with 0xFF, odd bytes from index 0 up to length
				// get the CNF83 or CNF84 mask value.
				if (index == 0 &&
						ByteReader.isPicFamily() && pattern != 0) {
					int flags = 0;
					switch (ChipConfig.findByCurrentId()) {
						case CNF83:
								flags = 0x3F;
							break;
						case CNF84:
								flags = 0x0F;
							break;
						default:
							flags = 0;
							break;
					}
					if (flags != 0) {
						for (int i = 0; i < length; i++) {
							if ((i & 1) != 0)
								ImageBuffers.buffers[index].array()[i] = (byte)flags;
						}
					}
				}
			}
		}

		@Override
		public void close() {}

		@Override
		public void write(long base, int size, byte[] data) throws StopException {
			++writes;
			// A record is taken only if it starts at or after fileRange start and its mapped
			// offset stays within bufferRange end.
			if (base - fileRange.getStart() >= 0L &&
					base - fileRange.getStart() + bufferRange.getStart() <= bufferRange.getEnd()) {
				// Clamps the copy so its last byte lands on bufferRange end inclusive.
				long offset = base - fileRange.getStart() + bufferRange.getStart();
				// E.g. fileRange start 0x1000, bufferRange 0 to 0xFF and a record at 0x10F0 of
				// 0x20 bytes give offset 0xF0, with size cut to 0x10.
				if (offset + size > bufferRange.getEnd()) size = (int)(bufferRange.getEnd() - offset + 1);
				System.arraycopy(data, 0, ImageBuffers.buffers[index].array(), (int) offset, size);
				regionStamps[index] += size;
				lastWrite = writes;
			}
			// Stops the parse once the range holds its count of bytes and a later record was not
			// taken; lastWrite marks the last taken record.
			if (regionStamps[index] >= bufferRange.getCount() && writes > lastWrite) throw new StopException("stop");
		}
	}
}
