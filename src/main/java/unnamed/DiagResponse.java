/*
 * Reads the programmer's self-check reply. Over-current is checked before the verify flag, so it
 * wins when both are set.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Programmer status reply: byte 1 flags an over-current, byte 2 a failed internal verify whose
 * details (expected and read words, address, little-endian) are bytes 8 to 15.
 */
public final class DiagResponse extends ResponseParser {
  public DiagResponse(ProgramCommand command) {
    super(command);
    this.setExpected(null);
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    final byte[] reply = response.array();
    if (reply[1] != 0) {
      return CheckResult.ZIF_OVC_STATE;
    }
    if (reply[2] != 0) {
      // Keeps the eight detail bytes for the caller to decode; this is the only path that sets
      // data.
      this.setData(Arrays.copyOfRange(reply, 8, 16));
      return CheckResult.INTERNAL_VERIFY_ERR;
    }
    return CheckResult.TEST_OK;
  }
}
