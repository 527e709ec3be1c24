/*
 * Reads a chip ID from a reply and classifies it as matching, wrong or unavailable, with separate
 * results for PIC IDs.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Chip ID reply: the ID starts at byte 2. Magic 96 marks a PIC ID, 1535 a chip without an ID to
 * compare; an all-0xFF ID means no chip answered.
 */
public final class IdResponse extends ResponseParser {
  public IdResponse(ProgramCommand command, byte[] expected, int magic) {
    super(command);
    this.setExpected(expected);
    this.setOffset(magic);
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    // Takes as many bytes as the expected ID has; copyOfRange fills with zeros past the end of the
    // reply.
    final byte[] id = Arrays.copyOfRange(response.array(), 2, 2 + this.getExpected().length);
    this.setData(id);
    boolean blank = true;
    for (byte b : id) blank &= b == (byte) 0xFF;
    // The unavailable check comes first, so an all-0xFF reply never counts as wrong even when it
    // differs from the expected ID. An empty ID also counts as blank, since the loop never clears
    // the flag.
    if (this.matchesOffset(1535) || blank) {
      return CheckResult.MFC_ID_UNAVAILABLE;
    }
    final boolean same = Arrays.equals(id, this.getExpected());
    if (this.matchesOffset(96)) {
      return same ? CheckResult.PIC_ID_OK : CheckResult.PIC_ID_WRONG;
    }
    return same ? CheckResult.MFC_ID_OK : CheckResult.MFC_ID_WRONG;
  }
}
