/*
 * parse() lines up each block read from the chip with the bank buffer at the block's offset. It
 * returns a detailed CheckResult for the first mismatch, or after reset() it marks every mismatch
 * and returns a summary result.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Compares a memory block read back from the chip with the buffer of one bank. The expected
 * bytes are the block's little-endian offset in the bank. Magic bit 16 marks the verify after a
 * write; otherwise this is a stand-alone verify, which stops at the first mismatch and, after
 * reset(), marks every mismatch of the later blocks itself.
 */
public final class ReadResponse extends ResponseParser {
  private final int bank;
  private final boolean afterWrite;
  private boolean nextPage;

  public ReadResponse(ProgramCommand command, byte[] expected, int magic, int bank) {
    super(command);
    this.setExpected(expected);
    // The first four bytes of expected hold the offset; for example, bytes 00 01 00 00 give offset
    // 256.
    this.setOffset(ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
    this.bank = bank;
    this.afterWrite = (magic & 0x10000) != 0;
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    final byte[] chip = response.array();
    final byte[] buffer = ImageBuffers.buffers[bank].array();
    // The four offset bytes are put ahead of the chip bytes, so getData() carries the block's
    // position along with its content.
    final byte[] withBase = new byte[chip.length + 4];
    System.arraycopy(this.getExpected(), 0, withBase, 0, 4);
    System.arraycopy(chip, 0, withBase, 4, chip.length);
    this.setData(withBase);
    int errors = 0;
    // Comparison stops at the end of the bank buffer, so any part of a block past its end is not
    // checked.
    for (int i = 0; i < chip.length && this.getOffset() + i < buffer.length; i++) {
      if (chip[i] == buffer[this.getOffset() + i]) continue;
      if (nextPage) {
        ImageBuffers.bitSets[bank].setBit(this.getOffset() + i);
        ImageBuffers.errorCounter.increment();
        errors++;
        continue;
      }
      CheckResult err = afterWrite ? CheckResult.VERIFY_MEMORY_WRITE_ERROR : CheckResult.PURE_MEMORY_VERIFY_ERROR;
      err.setReadByte(chip[i]);
      err.setExpectedByte(buffer[this.getOffset() + i]);
      // The index counts within the block; add getOffset() to get the position in the bank.
      err.setErrorIndex(i);
      err.setBank(bank);
      ImageBuffers.errorCounter.increment();
      return err;
    }
    if (nextPage) {
      return errors == 0 ? CheckResult.PURE_MEMORY_VERIFY_NEXT_PAGE : CheckResult.PURE_MEMORY_VERIFY_NEXT_PAGE_ERROR;
    }
    return afterWrite ? CheckResult.VERIFY_MEMORY_WRITE_OK : CheckResult.PURE_MEMORY_VERIFY_OK;
  }

  @Override
  public void reset() {
    // Nothing here clears the flag, so once set it holds for every later parse of this instance.
    nextPage = true;
  }
}
