package com.wizardprog.mobile;

/** Written by hand: aapt makes R only. FLAVOR "mobile" is this edition. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.wizardprog.mobile";
    public static final String FLAVOR = "mobile";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
