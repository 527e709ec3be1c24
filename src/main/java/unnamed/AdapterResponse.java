/*
 * Checks an adapter test reply by its second byte: 0x00 gives ADAPTER_OK, any other value gives
 * ADAPTER_WRONG.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Adapter test response parser.
 * 
 */
public final class AdapterResponse extends ResponseParser {
  public AdapterResponse(ProgramCommand command) {
    super(command);
    this.setExpected(null);
  }
  
  @Override
  public CheckResult parse(ByteBuffer response) {
      if (response.array()[1] != (byte)0x00) {
        return CheckResult.ADAPTER_WRONG;
      }
      return CheckResult.ADAPTER_OK;
  }
}
