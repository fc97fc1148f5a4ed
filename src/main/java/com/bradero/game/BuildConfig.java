package com.bradero.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradero.delicious15";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplayWebp";
  public static final int VERSION_CODE = 29656805;
  public static final String VERSION_NAME = "1.5.1";
  public static final String FLAVOR_storeType = "googleplay";
  public static final boolean GHSDK_CP = true;
  public static final boolean GHSDK_IAP = true;
  public static final String FLAVOR_gputc = "webp";
  public static final Boolean IS_DEVELOPMENT = false;
}
