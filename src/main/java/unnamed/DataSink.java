/*
 * Sink for byte blocks at a base address; write may throw StopException.
 */
package unnamed;

public interface DataSink {
	public void write(long base, int size, byte[] data) throws StopException;

	public void close();
}
