/*
 * Callback with one no-argument refresh method and no result.
 */
package unnamed;

public interface UpdateListener {
	public void refresh();
}
