package ru.seltarel.app;

/**
 * Compile-time build facts.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.seltarel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.17";
  public static final int VERSION_CODE = 18;
}
