package io.cordova.myapp1f78ed;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 100102;
  public static final String VERSION_NAME = "1.0.10";
}
