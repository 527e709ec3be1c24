package unnamed;

import java.nio.ByteBuffer;

/**
 * UsbWriteRequest sends a data packet to the device.
 * 
 * The session object must be set before sending.
 * 
 * @see Command
 */
public final class UsbWriteRequest extends Command {
    UsbWriteRequest() {
        super(1);
    }

    /**
     * Create UsbWriteRequest with given parameters.
     * 
     * @param requestData data payload for write request.
     */
    public UsbWriteRequest(byte[] requestData) {
        super(1);
        setPayload(requestData);
    }

    /**
     * Sets payload of that request.
     * 
     * @param requestData data payload for write request.
     */
    public void setPayload(byte[] requestData) {
        setData(requestData);
    }

    @Override
    public boolean isValid() {
        if (this.session == null) {
            throw new CodedException(2500, new InterruptedException(
                    ExceptionFormatter.INSTANCE.formatCode(4070)));
        }
        return session.getConnection().bulkTransfer(session.getOutEndpoint(), data,
                sizeLimit,5000) >= 0;
    }
    
    @Override
    public ByteBuffer toBuffer() {
      throw new CodedException(4071);
    }
    
    @Override
    public ResponseParser getResponse() {
      throw new CodedException(4072);
    }
}
