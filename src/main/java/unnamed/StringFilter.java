/*
 * Single test that accepts or rejects a given string.
 */
package unnamed;

public interface StringFilter {
	public boolean accepts(String string);
}
