/*
 * Holds a lowercase hex digit table and an empty warm-up hook.
 */
package unnamed;

public final class HexUtils {  
  public static class HexDigits {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
    public static void warmUp() {
    } 
  }
  
}
