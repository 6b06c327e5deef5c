package io.vivi.display;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.vivi.display";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 613;
  public static final String VERSION_NAME = "1.0.15";
}
