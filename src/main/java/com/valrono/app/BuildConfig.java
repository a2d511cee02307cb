package com.valrono.app;

public final class BuildConfig {
    public static final String SITE_URL = "https://store.example";
    public static final String IMG_URL  = "https://store.example";
    public static final String APPLICATION_ID = "com.valrono.app";
    public static final int    VERSION_CODE   = 5;
    public static final String VERSION_NAME   = "3.2";
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;
}
