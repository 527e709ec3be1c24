package unnamed;

import java.nio.ByteBuffer;

/**
 * Lock bits response parser.
 */
public final class LockReadResponse extends ResponseParser {
  /**
   * Creates lock reading response parser.
   * 
   * @param cmd command which must be parsed with current parser.
   * @param offset mask applied to the second response byte, 0 for none.
   */
  public LockReadResponse(ProgramCommand cmd, int offset) {
    super(cmd);
    this.setExpected(null);
    this.setOffset(offset);
  }
  @Override
  public CheckResult parse(ByteBuffer response) {
    final byte[] theResult = response.array();
    this.setData(theResult);
    if (!this.matchesOffset(0x00)) {
      theResult[1] &= (byte) this.getOffset();
    }
    return CheckResult.READ_LOCK_ROM_05_OK;
  }
}
