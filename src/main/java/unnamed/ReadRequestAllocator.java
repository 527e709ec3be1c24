package unnamed;

/**
 * Supplies new read requests to the object pool.
 */
public class ReadRequestAllocator extends Reply {
  @Override
  public ObjectPool.Poolable create() {
    return new UsbReadRequest();
  }
}
