package com.velreza.elevate;

/**
 * Build configuration. Fixed for this application.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velreza.elevate";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.0.9";
    public static final String MLIVE_BASE_URL = "https://service.example";
    public static final String ELEVATE_APP = "broker";
}
