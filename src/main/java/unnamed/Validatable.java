/*
 * One method, handleEvents, that returns a boolean.
 */
package unnamed;

public interface Validatable {
	public boolean handleEvents();
}
