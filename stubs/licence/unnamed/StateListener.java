/*
 * Stand-in for the licence-checking library (not available here): the callback the checker
 * answers through.
 */
package unnamed;

public interface StateListener {
    void onActivate(int code);

    void onDeactivate(int code);

    void onReset(int code);
}
