/*
 * Holds four session flags on a single instance made by create(). The accessors are synchronized
 * on the class.
 */
package unnamed;

public final class SessionFlags {
  private boolean operational;
  private boolean demoMode = false;
  private boolean serviceRunning = false;
  private boolean enabled = false;
  private static SessionFlags instance;
  
  private SessionFlags() {}
   
  /**
   * Must run before any accessor, or each accessor throws NullPointerException. Calling it again
   * resets every flag to false.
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
  
  public static synchronized void setServiceRunning(boolean serviceRunning) {
    instance.serviceRunning = serviceRunning;
  }
  
  public static synchronized void setDemoMode(boolean demoMode) {
    instance.demoMode = demoMode;
  }
  
  public static synchronized void setOperational(boolean operational) {
    instance.operational = operational;
  }

}
