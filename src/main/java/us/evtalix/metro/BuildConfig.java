package us.evtalix.metro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.santaclaritatransit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "santaClarita";
  public static final int VERSION_CODE = 10409;
  public static final String VERSION_NAME = "1.4.9";
}
