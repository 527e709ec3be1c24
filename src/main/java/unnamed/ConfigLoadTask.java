/*
 * Reads a file into a buffer sized to the current chip's config byte count, hands a copy to the
 * chip as its data, and returns the sum of the unsigned bytes, or -1 on an I/O failure. compute
 * runs on the background thread started by HexLoadTask and reports four progress steps, which
 * setScale(4) turns into 25, 50, 75 and 100 percent.
 */
package unnamed;

import android.app.Activity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ConfigLoadTask extends HexLoadTask {
    private static final String TAG = "kn";

    ConfigLoadTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Long compute() {
        setScale(4);
        // A chip with no config bytes ends the load with 0 before the file is opened.
        final int size = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
        if (size == 0) {
            return 0l;
        }
        byte[] byteCfg = new byte[size];
        ByteBuffer buffer = ByteBuffer.wrap(byteCfg);
        long sum;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            FileChannel channel = raf.getChannel();
            long fSize = channel.size();
            // An empty file also returns 0, with no progress reported and the chip data left
            // untouched.
            if (fSize == 0) {
                raf.close();
                return 0l;
            }
            long size2 = buffer.capacity();
            // Prefilling matters only when the file cannot cover the whole buffer, since bytes
            // past the file's end keep the filler. Mode 2 fills with 0 and any other non-zero mode
            // fills with 0xff. On CNF84 or CNF83, each odd byte then gets the mask even when the
            // filler is 0.
            if (fSize < size2 && getMode() != 0) {
                byte filler = (byte) (getMode() == 2 ? 0 : 0xff);
                Arrays.fill(buffer.array(), filler);
                int mask = 0;
                switch (ChipConfig.findByCurrentId()) {
                    case CNF84:
                        mask = 0x0f;
                        break;
                    case CNF83:
                        mask = 0x3f;
                        break;
                }
                if (mask != 0) {
                    for (int i = 0; i < size2; i++) {
                        if ((i & 1) != 0) {
                            buffer.array()[i] = (byte) (mask & 0xff);
                        }
                    }
                }
            }
            notifyProgress(1);
            // A single read fills at most the buffer's capacity, so any extra file bytes are
            // ignored.
            channel.read(buffer);
            int mask = 0;
            switch (ChipConfig.findByCurrentId()) {
                case CNF84:
                    mask = 0x0f;
                    break;
                case CNF83:
                    mask = 0x3f;
                    break;
            }
            // On CNF84, a read pair 0xFF 0xFF becomes 0xFF 0x0F after masking and adds 255 + 15 =
            // 270 to the sum.
            if (mask != 0) {
                for (int i = 0; i < size2; i++) {
                    if ((i & 1) != 0) {
                        buffer.array()[i] = (byte) (buffer.array()[i] & (mask & 0xff));
                    }
                }
            }
            channel.close();
            raf.close();
            notifyProgress(2);
            sum = 0;
            ((Buffer) buffer).rewind();
            for (byte b : buffer.array()) {
                sum += (b & 0xff);
            }
            // The chip gets a separate array rather than byteCfg itself.
            final byte[] copy = new byte[size];
            System.arraycopy(buffer.array(), 0, copy, 0, copy.length);
            ChipConfig.findByCurrentId().setData(copy);
            notifyProgress(3);
        } catch (FileNotFoundException ex) {
            return -1l;
        } catch (IOException ex) {
            return -1l;
        }
        notifyProgress(4);
        return sum;
    }

    @Override
    protected boolean needsWarning() {
        return false;
    }
}
