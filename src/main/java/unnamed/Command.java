/*
 * Base for pooled commands sent to the programmer over USB. Each instance carries a mode, a byte
 * payload and packet-size limits taken from the current session. Subclasses supply validation,
 * serialization into a buffer and the matching response parser. reset clears every field so a
 * pooled object can be reused.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Command implements ObjectPool.Poolable {

  private static final ProgrammerManager state = ProgrammerManager.getInstance();

  /**
   * Evaluated once, when the class loads. It is the larger of the two endpoints' maximum packet
   * sizes, or 0 if no session existed then, and later sessions do not change it.
   */
  private final static int MAX_PACKET_SIZE = state.getSession() != null ? Math.max(state.getSession().getOutEndpoint()
      .getMaxPacketSize(), state.getSession().getInEndpoint().getMaxPacketSize()) : 0;

  private int mode;
  private int length;
  int chunkSize;
  int sizeLimit;
  UsbSession session;
  byte[] data;

  protected Command(int opMode) {
    data = null;
    mode = opMode;
    session = state.getSession();
    length = 0;
    chunkSize = sizeLimit = MAX_PACKET_SIZE;
  }

  protected void setData(byte[] image) {
    length = image.length;
    if ((data == null) || ((data.length != length))) {
      data = new byte[length];
    }
    data = image;
    // Payloads over 535 bytes raise code 4021; otherwise sizeLimit shrinks to the payload length.
    if (length > 535) {
      throw new CodedException(4021);
    } else {
      sizeLimit = length;
    }
  }

  abstract public boolean isValid();

  public boolean isReadCommand() {
    return mode == 2;
  }

  abstract public ByteBuffer toBuffer();

  abstract public ResponseParser getResponse();

  public void reset() {
    mode = length = sizeLimit = chunkSize = 0;
    data = null;
  }

  @Override
  public String toString() {
    if (data == null) {
      return "null command";
    }
    StringBuilder message = new StringBuilder();
    String modeText = "???";
    // Mode 1 prints as " >>> " and mode 2, the read mode, as " >/< "; any other mode keeps "???".
    switch (mode) {
    case 1:
      modeText = " >>> ";
      break;
    case 2:
      modeText = " >/< ";
      break;
    default:
      break;
    }
    message.append("[");
    for (int i = 0; i < data.length; i++) {
      message.append(" " + String.format("%02X", data[i]));
    }
    message.append(" ]");
    message.append(modeText);
    // The first payload byte is looked up as an opcode, and unknown bytes print as NOP.
    CheckLevels.CommandCode opcode = CheckLevels.CommandCode.fromByte(data[0]);
    if (opcode != null) {
      message.append(opcode.name());
    } else {
      message.append("NOP");
    }
    return message.append(" supposed").toString();
  }
}
