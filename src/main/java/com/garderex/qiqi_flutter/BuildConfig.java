package com.garderex.qiqi_flutter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yige.queenie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "queenie";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.16";
  public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
  public static final boolean BUGLY_DEBUG = false;
  public static final boolean BUGLY_ENABLED = true;
}
