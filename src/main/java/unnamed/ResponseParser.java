package unnamed;

import java.nio.ByteBuffer;

/**
 * Instances of this class are used to parse response buffers.
 */
public abstract class ResponseParser {
  /**
   * Command this parser belongs to.
   */
  private ProgramCommand command;
  /**
   * What we were waiting to read.
   */
  private byte[] expected;
  /**
   * What device gave.
   */
  private byte[] data;
  /**
   * Offset or reference value used by subclasses.
   */
  private int offset;

  boolean logEnabled;
  
  /**
   * Creates instance of parser.
   * 
   * @param cmd command
   */
  protected ResponseParser(ProgramCommand cmd) {
    this.command = cmd;
    this.expected = null;
    this.data = null;
    this.offset = 0;
    this.logEnabled = !AppPrefs.isStateZero();
  }

  /**
   * Parses the response.
   * 
   * @return CheckResult describing the outcome of the check.
   */
  public abstract CheckResult parse(ByteBuffer response);
      
  public byte[] getResponse() {
    return (null == this.data) ? new byte[1] : this.data;
    
  }
  /**
   * Sets the data field.
   * 
   * @param data what we received.
   */
  protected final void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Sets the expected field.
   * 
   * @param toRead what we were waiting to read.
   */
  protected final void setExpected(byte[] toRead) {
    this.expected = (toRead == null) ? new byte[1] : toRead;
  }
  /**
   * Reads the data field.
   * 
   * @return data response.
   */
  final byte[] getData() {
    return this.data;
  }
  /**
   * Gives the expected field.
   * 
   * @return expected data.
   */
  final byte[] getExpected() {
    return this.expected;
  }
  /**
   * Sets the offset field.
   * 
   * @param ref offset value.
   */
  final void setOffset(int ref) {
    this.offset = ref;
  }
  /**
   * Gives the offset field.
   * 
   * @return offset value.
   */
  final int getOffset() {
    return this.offset;
  }
  
  /**
   * Matches given value to previously set offset.
   * @param ref value to compare.
   * @return matching status. 
   */
  final boolean matchesOffset(int ref) {
    return ref == this.offset;
  }
  @Override
  public String toString() {
    return this.command.name();
  }

  public void reset() {
    
  }
}
