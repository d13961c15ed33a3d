package cyvora.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cyvora.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1626803;
  public static final String VERSION_NAME = "1.0.20";
}
