/*
 * A Command that only carries a MarkMessage, which getRequest returns; sending, buffering and
 * parsing all throw CodedException.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Command that carries a message.
 */
public final class ResponseHolder extends Command {
    private MarkMessage request;

    ResponseHolder(MarkMessage requestMsg) {
        super(0);
        this.request = requestMsg;
    }

    public MarkMessage getRequest() {
      return this.request;
    }
    
    @Override
    public boolean isValid() {
        throw new CodedException(4091);
    } 
    
    @Override
    public void reset() {
        // Clears the message after the base reset, so getRequest returns null afterwards.
        super.reset();
        this.request = null;
    }
    
    @Override
    public ByteBuffer toBuffer() {
      throw new CodedException(4092);
    }
    
    @Override
    public ResponseParser getResponse() {
      throw new CodedException(4093);
    }
}
