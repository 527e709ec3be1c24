/*
 * Receives a result as an int token paired with an Object value.
 */
package unnamed;

public interface ValueCallback {
	public void onResult(int token, Object value);
}
