/*
 * Keeps up to depth released objects on a stack guarded by one lock. acquire pops the most
 * recently released object, or creates one through the factory when the stack is empty. release
 * ignores null and drops the object once the stack is full.
 */
package unnamed;

public class ObjectPool<T extends ObjectPool.Poolable> {
  private PoolFactory factory;
  private Poolable[] pool;
  private int top;

  ObjectPool(int depth, PoolFactory factory) {
    this.factory = factory;
    this.pool = new Poolable[depth];
    this.top = -1;
  }

  public Command acquire() {
    synchronized (this) {
      return (top < 0) ? (Command) factory.create() : (Command) pool[top--];
    }
  }

  public void release(Poolable o) {
    if (o == null)
      return;
    synchronized (this) {
      if (top < pool.length - 1)
        pool[++top] = o;
    }
  }

  interface Poolable {
  }

  public interface PoolFactory {
    Poolable create();
  }
}
