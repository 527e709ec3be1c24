package unnamed;

/**
 * Either a data packet, made of a result code and bytes, or a marker that carries a MarkMessage
 * counter.
 */
public class CommandPacket {
  private int code;
  private byte[] data;
  private PacketType kind;
  private MarkMessage counter;

  private CommandPacket(PacketType type) {
    code = 0;
    kind = type;
    data = null;
  }

  CommandPacket(MarkMessage counter) {
    this(PacketType.MARKER);
    this.counter = counter;
  }

  CommandPacket(int code, byte[] data) {
    this(PacketType.DATABANK);
    this.code = code;
    this.data = data;
  }

  public boolean isMarker() {
    return kind.equals(PacketType.MARKER);
  }

  public int getCode() {
    return code;
  }

  public byte[] getData() {
    // Never returns null; a one-byte array replaces missing data, so receivers always get bytes.
    return (data == null) ? (new byte[] { 0 }) : data;
  }

  public MarkMessage getCounter() {
    return counter;
  }

  public enum PacketType { COUNTER, DATABANK, MARKER }
} // class
