package unnamed;

/**
 * Provides a count through getCount2.
 */
public interface SizeProvider {
	public int getCount2();
}
