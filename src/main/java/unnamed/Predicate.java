package unnamed;

/**
 * Told the programmer state on every change.
 */
public interface Predicate {

	boolean onStateChanged(ProgrammerManager.State state);
}
