package com.melmetix.emc.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melmetix.emc.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20160;
    public static final String VERSION_NAME = "0.2.28";
}
