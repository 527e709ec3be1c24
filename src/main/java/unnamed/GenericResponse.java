/*
 * Used where a reply needs no inspection: parse keeps the buffer's whole backing array and always
 * returns the result given at construction.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Parser that keeps the raw reply and answers a fixed result.
 */
public final class GenericResponse extends ResponseParser {
  private final CheckResult result;

  public GenericResponse(ProgramCommand command, CheckResult result) {
    super(command);
    this.result = result;
  }

  @Override
  public CheckResult parse(ByteBuffer response) {
    this.setData(response.array());
    return this.result;
  }
}
