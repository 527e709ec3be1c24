/*
 * Checks a single lock byte from a read-back reply. It reports either a lock-specific result or,
 * in stand-alone mode, the generic memory verify result.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Compares the lock byte read back (byte 7) with the buffer's. Magic bit 24 marks a stand-alone
 * verify, whose mismatch goes to the verifier dialog (segment 7).
 */
public final class LockResponse extends ResponseParser {
  public LockResponse(ProgramCommand command, byte[] expected, int magic) {
    super(command);
    this.setExpected(expected);
    this.setOffset(magic);
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    final byte chip = response.array()[7];
    final byte buffer = this.getExpected()[0];
    // The read byte is kept as a one-byte array for the caller.
    this.setData(new byte[] {chip});
    final boolean pure = (this.getOffset() >>> 24 & 0xFF) == 1;
    if (chip == buffer) {
      return pure ? CheckResult.PURE_MEMORY_VERIFY_OK : CheckResult.LOCK_VERIFY_OK;
    }
    if (pure) {
      CheckResult err = CheckResult.PURE_MEMORY_VERIFY_ERROR;
      err.setReadByte(chip);
      err.setExpectedByte(buffer);
      err.setErrorIndex(0);
      err.setBank(7);
      return err;
    }
    // Outside stand-alone mode the mismatch fills only the lock-specific fields and sets no index
    // or bank.
    CheckResult err = CheckResult.LOCK_VERIFY_ERROR;
    err.setLockReadByte(chip);
    err.setLockExpectedByte(buffer);
    return err;
  }
}
