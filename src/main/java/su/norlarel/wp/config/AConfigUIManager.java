package su.norlarel.wp.config;

import unnamed.DeviceAccess;

/**
 * Declares no members, so subclasses implement DeviceAccess.ConfigListener themselves.
 */
public abstract class AConfigUIManager implements DeviceAccess.ConfigListener {
}
