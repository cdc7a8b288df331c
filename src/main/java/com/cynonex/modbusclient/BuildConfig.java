package com.cynonex.modbusclient;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cynonex.modbusclient.panel";
    public static final String FLAVOR = "panel";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "1.35.1";
    public static final String BUILD_TYPE = "release";
    public static final boolean LOGIC = false;
    public static final boolean NEUTRAL = true;
    public static final boolean DEBUG = false;
}
