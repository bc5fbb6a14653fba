package co.misaro.betterpos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "co.misaro.betterpos.production";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 61;
    public static final String VERSION_NAME = "1.9.11-20261203-1535-production";

    /** True for the production flavor. */
    public static final boolean IS_PRODUCTION = true;

    public static final boolean AUTO_UPDATE = IS_PRODUCTION && !DEBUG;

    /** Default backend the app points at. */
    public static final String DEFAULT_SERVER_URL = "https://203.0.113.10:8080";
}
