/*
 * Reads the current chip's configuration bytes from an Intel HEX file and returns their unsigned
 * byte sum. compute must allocate config before building ConfigWriter, whose constructor reads its
 * length and pre-fills it. The reader then hands each record to the writer, which copies it into
 * config and adds its size to the config-bank region stamp. A zero stamp after reading gives -1
 * with an error message.
 */
package unnamed;

import android.app.Activity;

import com.wizardprog.mobile.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class ConfigLoadTask2 extends HexLoadTask {

	private static final String TAG = "kq";

	ConfigLoadTask2(Activity context) {
		super(context);
	}

	@Override
	protected boolean needsWarning() {
		return true;
	}

	private byte[] config;

	@Override
	protected Long compute() {
		Long res = 0L;

		// With no config bytes the file is never opened and the result is 0.
		int cap = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
		if (cap == 0) return 0L;

		try {
			config = new byte[cap];

			setScale(4);
			IntelHexReader hexp = new IntelHexReader(file);
			hexp.setLineListener(new IntelHexReader.LineListener() {
				@Override
				public void onLine(int lineNum) {
					if (lineNum == 0)
						notifyProgress(4);
					else
						notifyProgress(lineNum);
				}
			});

			ConfigWriter dest = new ConfigWriter();
			hexp.setHandler(dest);
			hexp.read();

			if (dest.getRegionStamp(ImageBuffers.BankIndex.configBank) == 0L) {
				setMessage(HexFormat.getString(R.string.err_hexp_config));
				return -1L;
			}

			setResults(dest.getRegionStamps());
			int flags = 0;
			// CNF83 and CNF84 keep only the 0x3F or 0x0F bits of each odd-indexed byte; other
			// chips keep the bytes as read.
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
				for (int i = 0; i < cap; i++) {
					if ((i & 1) != 0)
						config[i] &= flags;
				}
			}

			long sum = 0;
			for (byte b : config) {
				sum += b & 0xFF;
			}
			res = sum;

			byte[] buf = new byte[cap];
			System.arraycopy(config, 0, buf, 0, buf.length);

			ChipConfig.findByCurrentId().setData(buf);

		} catch (StopException e) {
			res = -1L;
			setMessage(e.getMessage());
		}

		return res;
	}

	public class ConfigWriter extends MemoryLoader {

		private final String tag = ConfigWriter.class.getSimpleName();
		private int length;

		ConfigWriter() {
			this.length = config.length;

			// Mode 0 leaves config as allocated, all zero; mode 2 fills it with 0x00 and other
			// modes with 0xFF, then odd bytes take the chip's mask.
			if (getMode() != 0) {
				byte pattern = (byte)(getMode() == 2 ? 0x00 : 0xFF);
				Arrays.fill(config, pattern);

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
							config[i] = (byte)flags;
					}
				}
			}
		}

		@Override
		public void close() {}

		@Override
		public void write(long base, int size, byte[] data) throws StopException {
			// An address outside config stops the read, and compute catches the StopException and
			// returns -1.
			if (base < 0 || base >= length)
				throw new StopException("cnf");

			// Shortens a record that runs past the end; e.g. length 16, base 12 and size 8 give
			// size 4.
			if (base + size > length - 1)
				size = (int)(length - base);

			System.arraycopy(data, 0, config, (int)base, size);
			regionStamps[ImageBuffers.BankIndex.configBank] += size;
		}
	}
}
