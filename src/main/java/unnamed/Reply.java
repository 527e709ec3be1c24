/*
 * Abstract base for replies that act as an object-pool factory.
 */
package unnamed;

public abstract class Reply implements ObjectPool.PoolFactory { }
