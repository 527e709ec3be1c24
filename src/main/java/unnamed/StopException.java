/*
 * Checked exception that holds only a message; catchers tell a signal from an error by reading it.
 */
package unnamed;

/**
 * Ends a file parse. The messages "stop" and "cnf" are signals, any other message is an error
 * shown to the user.
 */
public class StopException extends Exception {

    public StopException(String message) {
        super(message);
    }
}
