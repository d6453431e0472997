package com.welrolix.convesationui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrolix.convesationui";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE_EX = 484;
}
