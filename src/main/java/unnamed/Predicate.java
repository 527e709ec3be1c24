package unnamed;

/**
 * Tests whether a chip catalog family matches.
 */
public interface Predicate {

	boolean matches(ChipCatalog.Family family);
}
