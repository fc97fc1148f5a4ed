package com.bradero.delicious15;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bradero.delicious15";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplayUniversalPvrtc";
  public static final int VERSION_CODE = 18400005;
  public static final String VERSION_NAME = "1.3.3";
  // Field from build type: release
  public static final boolean IS_DEVELOPMENT = false;
  // Field from product flavor: googleplay
  public static final String FLAVOR_storeType = "googleplay";
  // Field from product flavor: universal
  public static final String FLAVOR_abi = "universal";
  // Field from product flavor: pvrtc
  public static final String FLAVOR_gputc = "pvrtc";
}
