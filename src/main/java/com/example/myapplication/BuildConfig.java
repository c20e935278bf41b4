package com.example.myapplication;

/**
 * Build-time configuration constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.myapplication";
    public static final boolean DEBUG = false;
    public static final String ICP_BEIAN = "";
    public static final String GA_BEIAN = "";
    public static final String BASE_URL = "https://api.example";
    public static final int VERSION_CODE = 20003;
    public static final String VERSION_NAME = "2.0.3";
    public static final String BUILD_TYPE = "release";
}
