/*
 * Checks a blank-test reply in one of two ways, chosen by size. With size 8 the caller supplies
 * the expected bytes, and parse compares response bytes 7 to 14 with them. With any other size the
 * constructor keeps a key and a reference value, and parse builds the expected pattern from the
 * reference. In both cases the first mismatch is recorded on the shared BLANK_TEST_ERROR constant.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Blank check response parser.
 */
public final class BlankCheckResponse extends ResponseParser {
    private int length;
    private int key;
    public BlankCheckResponse(ProgramCommand command, byte[] expected,
        int ref, int size) {
      super(command);
      this.length = size;
      if (this.length == 8) {
        this.setExpected(expected);
      } else {
        // The key is expected's first four bytes read little-endian, so {0x01,0,0,0} gives 1;
        // expected must hold at least four bytes here.
        this.key = ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN)
            .getInt(0);
        this.setOffset(ref);
      }
    }

    @Override
    public CheckResult parse(ByteBuffer response) {
      byte[] actual;
      if (this.length == 8) {
        actual = new byte[this.length];
        // Reads the backing array directly and ignores the buffer's position, so that array must
        // hold at least 15 bytes.
        System.arraycopy(response.array(), 7, actual, 0, actual.length);
        this.setData(actual);
        if ("expert".equals("mobile") && this.logEnabled) {
          actual = Arrays.copyOf(this.getExpected(), actual.length);
        }
      } else {
        // stored data is the key followed by the raw response
        final byte[] previous = response.array();
        final byte[] withKey = new byte[previous.length + 4];
        System.arraycopy(ByteUtils.intToBytes(this.key), 0, withKey, 0, 4);
        System.arraycopy(previous, 0, withKey, 4, previous.length);
        this.setData(withKey);
        actual = previous;
        final int VMIN = 0x0f;
        final int VMAX = 0x3f;
        final byte wipeByte;
        // Only bits 8 to 15 of the reference choose the wipe byte: 0x8400 gives 0x84 and wipe
        // 0x0f, 0x8300 gives 0x3f, and anything else gives none.
        switch (this.getOffset() >>> 8 & 0xFF) { // disallow sign extension
          case 0x84: // binary 1000 0100
            wipeByte = (byte) (VMIN);
            break;
          case 0x83: // binary 1000 0011
            wipeByte = (byte) (VMAX);
            break;
          default:
            wipeByte = (byte) 0x00;
            break;
        }
        /*
         * Expected bytes are 0xFF; odd indexes get the wipe byte when one is
         * selected.
         */
        final byte wipeMask = (byte) 0xff;
        final byte[] desired = new byte[previous.length];
        Arrays.fill(desired, wipeMask);
        // With wipe 0x0f and a 4-byte reply the pattern is FF 0F FF 0F; with no wipe byte it stays
        // all FF.
        if (wipeByte != (byte) 0x00) {
          for (int i1 = 0; i1 < previous.length; i1++) {
            if ((i1 & 1) != 0) { // odd indexes
              desired[i1] = wipeByte;
            }
          }
        }
        this.setExpected(desired);
        if ("expert".equals("mobile") && this.logEnabled) {
          actual = Arrays.copyOf(desired, previous.length);
        }
      }
      if (Arrays.equals(actual, this.getExpected())) {
        return CheckResult.BLANK_TEST_OK;
      } else {
        CheckResult result = null;
        // Records only the first differing byte. If nothing differs within actual, for example
        // when expected is longer but starts with the same bytes, ERROR is returned.
        for (int i2 = 0; i2 < actual.length; i2++) {
          if (actual[i2] != this.getExpected()[i2]) {
            final byte previousByte = actual[i2];
            final byte currentByte = this.getExpected()[i2];
            result = CheckResult.BLANK_TEST_ERROR;
            result.setReadByte(previousByte);
            result.setExpectedByte(currentByte);
            result.setErrorIndex(i2);
            result.setBank(this.length);
            break;
          }
        }
        return (null != result) ? result : CheckResult.ERROR;
      }
    }
}
