/*
 * Checks a config read-back reply against the expected block and reports the first differing byte
 * with its value, the expected value and its index.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Compares the config bytes read back (from byte 7) with the buffer's. Magic bits 8 to 15 name the
 * family: 0x83 and 0x84 compare the high bytes of their words masked to 0x3F and 0x0F. Magic bit
 * 24 marks a stand-alone verify, whose mismatch goes to the verifier dialog (segment 6).
 */
public final class ConfigResponse extends ResponseParser {
  public ConfigResponse(ProgramCommand command, byte[] expected, int magic) {
    super(command);
    this.setExpected(expected);
    this.setOffset(magic);
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    final byte[] expected = this.getExpected();
    // Takes exactly as many bytes as the expected block holds; copyOfRange fills with zeros past
    // the end of the reply array.
    final byte[] chip = Arrays.copyOfRange(response.array(), 7, 7 + expected.length);
    this.setData(chip);
    final int family = this.getOffset() >>> 8 & 0xFF;
    // Only odd (high) bytes are masked. For example, with family 0x83 a chip byte 0xC5 and an
    // expected byte 0x05 at an odd index match, since both give 0x05 under 0x3F.
    final byte oddMask = (byte) (family == 0x83 ? 0x3F : family == 0x84 ? 0x0F : 0xFF);
    final boolean pure = (this.getOffset() >>> 24 & 0xFF) == 1;
    for (int i = 0; i < chip.length; i++) {
      final byte mask = (i & 1) != 0 ? oddMask : (byte) 0xFF;
      if ((chip[i] & mask) == (expected[i] & mask)) continue;
      CheckResult err = pure ? CheckResult.PURE_MEMORY_VERIFY_ERROR : CheckResult.CFG_VERIFY_ERROR;
      err.setReadByte(chip[i]);
      err.setExpectedByte(expected[i]);
      err.setErrorIndex(i);
      err.setBank(6);
      return err;
    }
    // Reached only when every byte matched, so an empty expected block counts as a match.
    return pure ? CheckResult.PURE_MEMORY_VERIFY_OK : CheckResult.CFG_VERIFY_OK;
  }
}
