/*
 * Runs as an AsyncTask. The constructor clears the bank's bit set, onPreExecute disables the
 * console controls for bank 0, the background step builds and sums the buffer, and onPostExecute
 * shows the checksum on the UI thread. DeviceMode.init must have run first so that the bank size
 * is known.
 */
package unnamed;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

import su.norlarel.wizardprog.WPADeviceConsole;
import su.norlarel.wp.struct.ztc;

/**
 * Allocates a bank buffer, fills it as erased, and stores its unsigned byte sum in
 * ImageBuffers.checksums.
 */
public final class MemoryFillTask extends AsyncTask<Void, Void, Long> {

	private static final String TAG = "lb";

	private final WeakReference<WPADeviceConsole> consoleRef;
	private final int bufferIndex;

	MemoryFillTask(WPADeviceConsole console, int index) {
		bufferIndex = index;
		consoleRef = new WeakReference<>(console);
		ImageBuffers.bitSets[index] = new SparseBitSet();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (bufferIndex == 0) {
			consoleRef.get().disableControls();
		}
	}

	@Override
	protected Long doInBackground(Void... params) {
		return loadMemory(params);
	}

	@Override
	protected void onPostExecute(Long aLong) {
		notifyDone(aLong);
	}

	protected Long loadMemory(Void... params) {
		boolean allocFailed = true;
		int len = DeviceMode.ofIndex(bufferIndex).getSize();
		// retry the allocation until enough memory has been freed
		do {
			try {
				byte[] src = new byte[len];
				ImageBuffers.buffers[bufferIndex] = ByteBuffer.wrap(src);
				allocFailed = false;
			} catch (OutOfMemoryError e) {
				ImageBuffers.buffers[bufferIndex] = null;
				System.gc();
			}
		} while (allocFailed);

		long sum = 0L;
		// When ztc.b(30) is true the buffer stays all zero and the result is just len, one per
		// byte.
		if (ztc.b(30)) {
			for (int i = 0; i < len; ++i) {
				++sum;
			}
		} else {
			Arrays.fill(ImageBuffers.buffers[bufferIndex].array(), (byte)255);

			if (bufferIndex == 0) {
				// For bank 0 with ztc.b(31), odd bytes take 0x0F or 0x3F depending on the first
				// config byte; e.g. len 4 gives FF 0F FF 0F, which sums to 540.
				if (ztc.b(31)) {
					int flag = 0;
					if (ByteReader.getConfigBytes(1)[0] == (byte) 0x84)
						flag = 0x0F;
					else if (ByteReader.getConfigBytes(1)[0] == (byte) 0x83)
						flag = 0x3F;
					len = len / 2;

					if (flag != 0) {
						for (int i = 0; i < ImageBuffers.buffers[bufferIndex].capacity(); i++) {
							if ((i & 1) != 0)
								ImageBuffers.buffers[bufferIndex].array()[i] = (byte) flag;
						}
					}
				}
			}

			byte[] b = ImageBuffers.buffers[bufferIndex].array();
			for (byte bb : b) {
				sum += bb & 0xFF;
			}
		}
		ImageBuffers.checksums[bufferIndex] = sum;

		return sum;
	}

	protected void notifyDone(final Long result) {
		// The console may be gone (destroyed and collected) before the fill ends.
		if (consoleRef.get() == null) return;
		consoleRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				consoleRef.get().showChecksum(bufferIndex);
				// Controls come back with the task for the last counted bank; e.g. with three
				// banks counted, that is index 2.
				if(bufferIndex + 1 >= DeviceMode.countEnabled())
					consoleRef.get().enableControls();
			}
		});
	}
}
