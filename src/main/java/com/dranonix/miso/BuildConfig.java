package com.dranonix.miso;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mobilewaronline.wwr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "game";
    public static final int VERSION_CODE = 16579;
    public static final String VERSION_NAME = "9.1.3.96";
}
