package unnamed;

/**
 * Told the programmer state on every change.
 */
public interface Predicate {

	boolean matches(ProgrammerManager.State family);
}
