package su.norlarel.wp.config;

import unnamed.ChipConfig;

/**
 * Declares no members, so subclasses implement ChipConfig.ConfigListener themselves.
 */
public abstract class AConfigUIManager implements ChipConfig.ConfigListener {
}
