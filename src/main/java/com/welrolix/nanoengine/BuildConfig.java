package com.welrolix.nanoengine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrolix.nanoengine";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE_EX = 484;
}
