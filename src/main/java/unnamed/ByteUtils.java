/*
 * Small helpers that build little-endian byte arrays from numbers and booleans, and join two
 * arrays into a new one.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ByteUtils {
    /**
     * Neither input may be null; the result is a fresh array of the combined length, with one
     * followed by two.
     */
    public static byte[] concat(byte[] one, byte[] two) {
        final ByteBuffer buf = ByteBuffer.wrap(new byte[one.length + two.length]);
        buf.put(one).put(two);
        return buf.array();
    }

    public static byte[] byteToBytes(byte value) {
        return new byte[] { value};
    }

    /**
     * Lowest byte first: 0x1234 gives {0x34, 0x12}, and bits above the second byte are dropped.
     */
    public static byte[] shortToBytes(int value) {
        return new byte[] {                (byte) (value      ),
                                           (byte) (value >> 8 & 0xFF)};
    }

    public static byte[] int24ToBytes(int value) {
        return new byte[] {                (byte) (value      ),
                                           (byte) (value >> 8 & 0xFF),
                                           (byte) (value >> 16& 0xFF)};
    }

    /**
     * The top byte comes from an arithmetic shift and a cast, so 0x80000000 yields 0x80 as the
     * last element.
     */
    public static byte[] intToBytes(int value) {
        return new byte[] {                (byte) (value      ),
                                           (byte) (value >> 8 & 0xFF),
                                           (byte) (value >>16 & 0xFF),
                                           (byte) (value >>24)};
    }

    /**
     * Only the lowest four bytes of the long are written, lowest first.
     */
    public static byte[] longToBytes(long value) {
        return new byte[] {                (byte) (value       ),
                                           (byte) (value >> 8  & 0xFF),
                                           (byte) (value >> 16 & 0xFF),
                                           (byte) (value >> 24       )};
    }

    public static byte[] booleanToBytes(boolean value) {
        return new byte[] {(byte) (value ? 0x01 : 0x00)};
    }
}
