/*
 * Stand-in for the licence-checking library (not available here): the policy's obfuscator.
 */
package unnamed;

public class DeviceFilter {
}
