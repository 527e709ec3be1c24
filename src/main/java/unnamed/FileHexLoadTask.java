/*
 * Loads a file into one bank of the shared ImageBuffers, starting at bufferRange's start index. It
 * then stores and returns the unsigned byte sum of that bank's whole backing array, or -1 on an
 * I/O failure. While the read runs, the file's channel is kept in ImageBuffers.channels for that
 * bank. Progress is reported in four steps, as in the other HexLoadTask subclasses.
 */
package unnamed;

import android.app.Activity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.util.Arrays;

import su.norlarel.wp.struct.ztc;

public class FileHexLoadTask extends HexLoadTask {
    private static final String TAG = "km";
    private AddressRange fileRange;
    private AddressRange bufferRange;

    FileHexLoadTask(Activity activity, AddressRange fileRange, AddressRange bufferRange) {
        super(activity);
        this.fileRange = fileRange;
        this.bufferRange = bufferRange;
    }

    @Override
    protected Long compute() {
        setScale(4);
        // The index set through setTarget starts at 1, so bank 1 maps to buffers[0].
        int bank = getBankIndex() - 1;
        long sum;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ((Buffer) ImageBuffers.buffers[bank]).rewind();
            ImageBuffers.channels[bank] = raf.getChannel();
            long fSize = ImageBuffers.channels[bank].size();
            // capacityOf subtracts 0x20000 on CNF08, so for that chip a file shorter than the
            // reduced size is enough to trigger the prefill.
            long size = capacityOf(bank);
            if (fSize < size && getMode() != 0) {
                byte filler = (byte) (getMode() == 2 ? 0 : 0xff);
                int start = bufferRange.getStart();
                int limit = ImageBuffers.buffers[bank].limit();
                // The fill runs from bufferRange's start up to the buffer's limit, so bytes before
                // the start keep their values.
                Arrays.fill(ImageBuffers.buffers[bank].array(), start, limit, filler);
                int mask = 0;
                // Odd-byte masking here needs bank 0, ztc.b(0x1f) and the 0xff filler. It covers
                // indices from 0, including those before bufferRange's start.
                if ((bank == 0) && ztc.b(0x1f) && (filler != 0)) {
                    switch (ChipConfig.findByCurrentId()) {
                        case CNF84:
                            mask = 0x0f;
                            break;
                        case CNF83:
                            mask = 0x3f;
                            break;
                    }
                    if (mask != 0) {
                        for (int i = 0; i < size; i++) {
                            if ((i & 1) != 0) {
                                ImageBuffers.buffers[bank].array()[i] = (byte) (mask & 0xff);
                            }
                        }
                    }
                }
            }
            notifyProgress(1);
            ((Buffer) ImageBuffers.buffers[bank]).position(bufferRange.getStart());
            // The read begins at bufferRange's start and stops at the buffer's limit or the end of
            // the file.
            ImageBuffers.channels[bank].read(ImageBuffers.buffers[bank]);
            // On CNF8E with ztc.b(0x10), the range between the two MEMORY_HOLE values is set to
            // 0xff after the read, end included. Values 100 and 199 fill indices 100 through 199.
            if (ChipConfig.findByCurrentId().equals(ChipConfig.CNF8E) && ztc.b(0x10)) {
                int holeStart = (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.START));
                int holeEnd = 1 + (Integer) PicFamily.MEMORY_HOLE.readCommand(ChipCommand.GET_MEMORY_HOLE_VALUE.withArguments(ImageBuffers.BankPhase.END));
                Arrays.fill(ImageBuffers.buffers[bank].array(), holeStart, holeEnd, (byte) 0xff);
            }
            if ((bank == 0) && ztc.b(0x1f)) {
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
                    // Masking after the read starts at bufferRange's start, so bytes before it are
                    // left as they are.
                    for (int i = bufferRange.getStart(); i < size; i++) {
                        if ((i & 1) != 0) {
                            ImageBuffers.buffers[bank].array()[i] &= (byte) (mask & 0xff);
                        }
                    }
                }
            }
            ImageBuffers.channels[bank].close();
            raf.close();
            notifyProgress(2);
            sum = 0;
            ((Buffer) ImageBuffers.buffers[bank]).rewind();
            // The sum covers the entire backing array, not just the limit or the range that was
            // read. It is stored in checksums for the bank as well as returned.
            for (byte b : ImageBuffers.buffers[bank].array()) {
                sum += (b & 0xff);
            }
            ImageBuffers.checksums[bank] = sum;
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
