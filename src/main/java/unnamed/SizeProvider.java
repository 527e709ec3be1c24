package unnamed;

/**
 * Provides the id of a drawer-menu section.
 */
public interface SizeProvider {
	public int getSectionId();
}
