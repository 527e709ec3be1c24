/*
 * Routes address and data records the way ConfigWriter does, but takes its layout from the current
 * chip settings. CNF83 selects wide mode: config bytes at 16398, user IDs at 16384 and a six-bit
 * odd-byte mask. Other chips use 8190, a four-bit mask and user IDs placed after the BASE size.
 * The config buffer is sized from the chip's CONFIG_BYTES count. In narrow mode, a second two-byte
 * window at altOffset writes into that buffer from index 2. Each config or user ID update sends a
 * fresh copy, so the buffers here keep collecting earlier writes.
 */
package unnamed;

import java.nio.Buffer;
import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

public final class ConfigWriterExt extends MemoryLoader {
    private static final String TAG = "ki";
    private long callCount;
    private long lastStopCall;
    private final boolean wideMode;
    private final int configSize;
    private final long guardOffset;
    private final long keyOffset;
    private final long altOffset;
    private byte[] buffer;
    private byte[] userIdBuf;

    ConfigWriterExt(int mode) {
        this.callCount = 0;
        this.lastStopCall = 0;
        // wideMode is decided once, so the offsets and masks stay fixed for the whole life of the
        // object.
        this.wideMode = settings.equals(ChipConfig.CNF83);
        this.guardOffset = wideMode ? 16398 : 8190;
        // Example: with BASE size 8, altOffset is 8 and keyOffset is 10. With size 16,
        // altOffset is 0 and the user IDs start at 16.
        this.altOffset = wideMode || (DeviceMode.BASE.getSize() % 16 == 0) ? 0 : DeviceMode.BASE.getSize();
        this.keyOffset = wideMode ? 16384 : DeviceMode.BASE.getSize() + ((altOffset == 0) ? 0 : 2);
        ((Buffer) ImageBuffers.buffers[BankIndex.baseBank]).rewind();
        configSize = settings.getUnitCount(ConfigKey.CONFIG_BYTES);
        buffer = new byte[configSize];
        userIdBuf = new byte[8];
        // The prefill works as in ConfigWriter, except the odd-byte value is 0x3f in wide mode and
        // the config fill covers configSize bytes.
        if (mode != 0) {
            byte b0 = (byte) (mode == 2 ? 0 : 0xff);
            int mask = wideMode ? 0x3f : 0x0f;
            int size = DeviceMode.BASE.getSize();
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, size, b0);
            if (b0 != 0) {
                for (int i = 0; i < size; i++) {
                    if ((i & 1) != 0) {
                        ImageBuffers.buffers[BankIndex.baseBank].array()[i] = (byte) (mask & 0xff);
                    }
                }
            }
            Arrays.fill(buffer, 0, configSize, b0);
            if (b0 != 0) {
                for (int i = 0; i < configSize; i++) {
                    if ((i & 1) != 0) {
                        buffer[i] = (byte) (mask & 0xff);
                    }
                }
            }
            settings.setData(buffer);
            Arrays.fill(userIdBuf, 0, 8, b0);
            if (b0 != 0) {
                for (int i = 0; i < 8; i++) {
                    if ((i & 1) != 0) {
                        userIdBuf[i] = (byte) (mask & 0xff);
                    }
                }
            }
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, userIdBuf);
        }
    }

    @Override
    public void write(long address, int offset, byte[] data) throws StopException {
        callCount++;
        // The branches are checked in this order, so an address in the config window never reaches
        // the user ID or base bank branches. For example, with guardOffset 8190, a 2-byte write at
        // 8191 is cut to 1 byte that lands in buffer[1].
        if (address >= guardOffset && address < guardOffset + 2 && offset <= 2) {
            if (address + offset > guardOffset + 1) offset = (int) ((guardOffset + 2) - address);
            System.arraycopy(data, 0, buffer, (int) (address - guardOffset), offset);
            regionStamps[BankIndex.dataBank] += offset;
            int mask = wideMode ? 0x3f : 0x0f;
            for (int i = 0; i < buffer.length; i++) {
                if ((i & 1) != 0) {
                    buffer[i] &= (byte) (mask & 0xff);
                }
            }
            final byte[] copy = new byte[configSize];
            System.arraycopy(buffer, 0, copy, 0, configSize);
            settings.setData(copy);
            return;
        }
        // An altOffset of 0 turns this window off. With BASE size 8, addresses 8 and 9 land in
        // buffer[2] and buffer[3], so configSize must be at least 2 plus the copied length. These
        // bytes add nothing to regionStamps and are always masked with 0x0f.
        if (altOffset != 0 && address >= altOffset && address < altOffset + 2 && offset <= 2) {
            // The same end-of-window cut is applied here through len, leaving offset unchanged.
            int len = ((address + offset) > (altOffset + 1)) ? (int) ((altOffset + 2) - address) : offset;
            System.arraycopy(data, 0, buffer, 2 + (int) (address - altOffset), len);
            for (int i = 0; i < buffer.length; i++) {
                if ((i & 1) != 0) {
                    buffer[i] &= 0x0f;
                }
            }
            final byte[] copy = new byte[configSize];
            System.arraycopy(buffer, 0, copy, 0, configSize);
            settings.setData(copy);
            return;
        }
        // In narrow mode with BASE size 8, this window covers addresses 10 to 17. In wide mode it
        // covers 16384 to 16391.
        if (address >= keyOffset && address < keyOffset + 8 && offset <= 8) {
            if (address + offset > keyOffset + 8 - 1) offset = (int) ((keyOffset + 8) - address);
            System.arraycopy(data, 0, userIdBuf, (int) (address - keyOffset), offset);
            regionStamps[BankIndex.userIdBank] += offset;
            int mask = wideMode ? 0x3f : 0x0f;
            for (int i = 0; i < userIdBuf.length; i++) {
                if ((i & 1) != 0) {
                    userIdBuf[i] &= (byte) (mask & 0xff);
                }
            }
            final byte[] copy = new byte[8];
            System.arraycopy(userIdBuf, 0, copy, 0, 8);
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, copy);
            return;
        }
        // This is the only branch that moves lastStopCall. Its count is cut so the copy ends at
        // the bank size.
        if (address >= 0 && address < ByteReader.getBankSize(BankIndex.baseBank)) {
            if (address + offset > ByteReader.getBankSize(BankIndex.baseBank) - 1)
                offset = (int) (ByteReader.getBankSize(BankIndex.baseBank) - address);
            System.arraycopy(data, 0, ImageBuffers.buffers[BankIndex.baseBank].array(), (int) address, offset);
            regionStamps[BankIndex.baseBank] += offset;
            lastStopCall = callCount;
        }
        // The first out-of-range call after the base bank stamp reaches the bank size throws and
        // ends the load.
        if ((regionStamps[BankIndex.baseBank] >= ByteReader.getBankSize(BankIndex.baseBank)) && (callCount > lastStopCall)) {
            throw new StopException("stop");
        }
    }

    @Override
    public void close() {
    }
}
