package unnamed;

/**
 * Supplies new write requests to the object pool.
 */
public class WriteRequestAllocator extends Reply {
    @Override
    public ObjectPool.Poolable create() {
      return new UsbWriteRequest();
    }
}
