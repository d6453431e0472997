package com.welrolix.accessibility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrolix.accessibility";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE_EX = 484;
}
