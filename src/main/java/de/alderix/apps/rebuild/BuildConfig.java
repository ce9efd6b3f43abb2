package de.alderix.apps.rebuild;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.alderix.callapizza";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "callapizza";
    public static final int VERSION_CODE = 1731510166;
    public static final String VERSION_NAME = "1.7.1";
}
