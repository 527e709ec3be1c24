/*
 * Takes address and data records through write and routes each one into one of three stores. These
 * are a two-byte config buffer pushed with settings.setData, an eight-byte user ID buffer sent
 * with SET_PIC_ALL_USERID, and the base bank's image buffer. Byte counts per region build up in
 * the shared regionStamps array. A StopException ends loading once the base bank has been fully
 * counted and a later call falls outside every range. The constructor can prefill all three stores
 * before the first write.
 */
package unnamed;

import java.nio.Buffer;
import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

/**
 * Same routing as ConfigWriterExt, with a fixed narrow layout: two config bytes at 8190..8191,
 * eight user ID bytes at the BASE size, and four bits kept in each odd byte.
 */
public final class ConfigWriter extends MemoryLoader {
    private static final String TAG = "kj";
    private final int userIdSize;
    private final int altSize;
    private final byte mask;
    private long callCount;
    private long lastStopCall;
    private final long baseOffset;
    private final long guardOffset;
    private byte[] buf2;
    private byte[] userIdBuf;

    /**
     * Mode 0 leaves the stores as they are, mode 2 prefills with 0 and any other mode with 0xff.
     * Only the 0xff fill then sets each odd byte to 15.
     */
    ConfigWriter(int mode) {
        this.guardOffset = 8190L;
        this.userIdSize = 8;
        this.altSize = 2;
        this.mask = 15;
        this.callCount = 0L;
        this.lastStopCall = 0L;
        this.baseOffset = DeviceMode.BASE.getSize();
        ((Buffer) ImageBuffers.buffers[BankIndex.baseBank]).rewind();
        this.buf2 = new byte[2];
        this.userIdBuf = new byte[8];
        if (mode != 0) {
            byte content = (byte) (mode == 2 ? 0 : 255);
            int size = DeviceMode.BASE.getSize();
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, size, content);
            if (content != 0) {
                for (int i = 0; i < size; i++) {
                    if ((i & 1) != 0) {
                        ImageBuffers.buffers[BankIndex.baseBank].array()[i] = 15;
                    }
                }
            }
            Arrays.fill(this.buf2, 0, 2, content);
            if (content != 0) {
                for (int i2 = 0; i2 < 2; i2++) {
                    if ((i2 & 1) != 0) {
                        this.buf2[i2] = 15;
                    }
                }
            }
            this.settings.setData(this.buf2);
            Arrays.fill(this.userIdBuf, 0, 8, content);
            if (content != 0) {
                for (int i3 = 0; i3 < 8; i3++) {
                    if ((i3 & 1) != 0) {
                        this.userIdBuf[i3] = 15;
                    }
                }
            }
            this.settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, this.userIdBuf);
        }
    }

    @Override
    public void write(long address, int offset, byte[] data) throws StopException {
        // callCount counts every call, and lastStopCall records the call that last wrote the base
        // bank. The stop check at the end compares the two.
        this.callCount++;
        // Example: address 8191 with count 2 is cut to 1 byte, which lands in buf2[1].
        if (address >= 8190 && address < 8192 && offset <= 2) {
            if (address + offset > 8191) {
                offset = (int) (8192 - address);
            }
            System.arraycopy(data, 0, this.buf2, (int) (address - 8190), offset);
            // Config bytes count toward the data bank's stamp, not the base bank's, so they never
            // move the stop check. A record longer than two bytes at 8190 skips this branch and is
            // tried against the later ranges.
            regionStamps[BankIndex.dataBank] = regionStamps[BankIndex.dataBank] + offset;
            // The whole buffer is masked each time, so earlier bytes stay masked too. An odd byte
            // keeps only its low four bits, so 0xAB becomes 0x0B.
            for (int i = 0; i < this.buf2.length; i++) {
                if ((i & 1) != 0) {
                    this.buf2[i] = (byte) (this.buf2[i] & 15);
                }
            }
            final byte[] copy = new byte[2];
            System.arraycopy(this.buf2, 0, copy, 0, 2);
            this.settings.setData(copy);
            return;
        } else if (address >= this.baseOffset && address < this.baseOffset + 8 && offset <= 8) {
            if (address + offset > (this.baseOffset + 8) - 1) {
                offset = (int) ((this.baseOffset + 8) - address);
            }
            System.arraycopy(data, 0, this.userIdBuf, (int) (address - this.baseOffset), offset);
            regionStamps[BankIndex.userIdBank] = regionStamps[BankIndex.userIdBank] + offset;
            for (int i2 = 0; i2 < this.userIdBuf.length; i2++) {
                if ((i2 & 1) != 0) {
                    this.userIdBuf[i2] = (byte) (this.userIdBuf[i2] & 15);
                }
            }
            final byte[] copy = new byte[8];
            System.arraycopy(this.userIdBuf, 0, copy, 0, 8);
            this.settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, copy);
            return;
        } else if (address >= 0 && address < ByteReader.getBankSize(BankIndex.baseBank)) {
            if (address + offset > ByteReader.getBankSize(BankIndex.baseBank) - 1) {
                offset = (int) (ByteReader.getBankSize(BankIndex.baseBank) - address);
            }
            System.arraycopy(data, 0, ImageBuffers.buffers[BankIndex.baseBank].array(), (int) address, offset);
            regionStamps[BankIndex.baseBank] = regionStamps[BankIndex.baseBank] + offset;
            // Marking this call as a base bank write keeps the stop check below from firing on it.
            this.lastStopCall = this.callCount;
        }
        // Only base bank writes and out-of-range addresses get here, because the other branches
        // return early. Once the stamp reaches the bank size, the first out-of-range call throws.
        if (regionStamps[BankIndex.baseBank] >= ByteReader.getBankSize(BankIndex.baseBank) && this.callCount > this.lastStopCall) {
            throw new StopException("stop");
        }
    }

    @Override
    public void close() {
    }
}
