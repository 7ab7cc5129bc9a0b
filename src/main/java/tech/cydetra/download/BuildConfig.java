package tech.cydetra.download;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tech.cydetra.download";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "universal";
    public static final int VERSION_CODE = 47062;
    public static final String VERSION_NAME = "0.47.62";
}
