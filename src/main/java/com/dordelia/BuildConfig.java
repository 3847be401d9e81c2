package com.dordelia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dordelia.shop";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "shop";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "@string/version_name";
    public static final String PROVIDER_AUTHORITY = "com.dordelia.shop";
}
