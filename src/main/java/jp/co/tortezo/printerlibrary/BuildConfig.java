package jp.co.tortezo.printerlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.tortezo.printerlibrary";
  public static final String BUILD_TYPE = "release";
  public static final java.util.Date BUILD_TIME = new java.util.Date(1707463808976L);
  public static final long VERSION_CODE = 10400L;
  public static final String VERSION_NAME = "1.4.0";
}
