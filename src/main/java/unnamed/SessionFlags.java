package unnamed;

public final class SessionFlags {
  private boolean debug;
  private boolean verbose = false;
  private boolean paused = false;
  private boolean enabled = false;
  private static SessionFlags instance;
  
  private SessionFlags() {}
   
  /**
   * Must run before any accessor, since instance is null until then; calling it again resets every
   * flag to false.
   */
  public static void create() {
    instance = new SessionFlags();
  }
  
  public static synchronized boolean isEnabled() {
    return instance.enabled;
  }
  
  public static synchronized void setEnabled(boolean enabled) {
    instance.enabled = enabled;
  }
  
  public static synchronized void setPaused(boolean paused) {
    instance.paused = paused;
  }
  
  public static synchronized void setVerbose(boolean verbose) {
    instance.verbose = verbose;
  }
  
  public static synchronized void setDebug(boolean debug) {
    instance.debug = debug;
  }

}
