package com.velriria.multimodal_dialog_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.velriria.multimodal_dialog_sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String MULTI_SDK_VERSION = "1.0.7";
  public static final String COMPILE_TIME = "2026-01-19 19:46:25";
}
