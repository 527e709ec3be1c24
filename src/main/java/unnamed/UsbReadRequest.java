package unnamed;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * UsbReadRequest sends a request to the device and reads its response.
 * 
 * The session object must be set before sending.
 * 
 * @see Command
 */
public final class UsbReadRequest extends Command {
    private ByteBuffer buffer;
    private ResponseParser parser;

    UsbReadRequest() {
        super(2);
    }

    /**
     * Create UsbReadRequest.
     * 
     * @param requestData data that must be sent to device.
     * @param readSize how many bytes do we require from the device. Maximum
     *            size is equal 1K (1024 bytes).
     */
    public UsbReadRequest(byte[] requestData, int readSize) {
        super(2);
        setData(requestData);
        if (readSize > 1024) {
            throw new CodedException(4029);
        }
        chunkSize = readSize;
    }

    /**
     * Sets the data and response parser to that command.
     * 
     * @param requestData  data that must be sent to device.
     * @param readSize how many bytes do we require from the device. Maximum
     *            size is equal 1K (1024 bytes).
     * @param respParser object responsible for parsing the response.
     */
    public void configure(byte[] requestData, int readSize,
            ResponseParser respParser) {
        setData(requestData);
        if (readSize > 1024) {
            throw new CodedException(4029);
        }
        this.chunkSize = readSize;
        this.parser = respParser;
    }

    @Override
    public ByteBuffer toBuffer() {
      return this.buffer;
    }

    public void setParser(ResponseParser respParser) {
        this.parser = respParser;
    }

    @Override
    public ResponseParser getResponse() {
      return this.parser;
    }

    @Override
    public boolean isValid() {
      
      if (this.session == null) {
          throw new CodedException(2500, new InterruptedException(ExceptionFormatter.INSTANCE
                  .formatCode(4080)));
      }
      boolean ok = false;
      this.buffer = ByteBuffer.wrap(new byte[this.chunkSize]);
      final int bytesAvailable = session.getConnection().bulkTransfer(session.getOutEndpoint(), data, sizeLimit,
              5000);
      if (bytesAvailable < 0)
          return ok;
      if (this.data[0] == 0x22) {
          UsbRequest givenRequest = new UsbRequest();
          givenRequest.initialize(session.getConnection(), session.getInEndpoint());
          ok = givenRequest.queue(this.buffer, this.chunkSize)
                  && session.getConnection().requestWait() == givenRequest;
          givenRequest.close();
      } else if (session.getConnection().bulkTransfer(session.getInEndpoint(), this.buffer.array(),
              this.chunkSize, 5000) >= 0) {
              ok = true;
      }
      return ok;
    }
    
    @Override
    public void reset() {
      this.buffer = null;
      this.parser = null;
      super.reset();
    }
}
