package com.beldetia.xtools;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.beldetia.xtools.bt_bind";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "X3V1";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0-Flip";
  public static final String BACKGROUND_SERVICE_NAME = "xdevice-service[2.0.2f-beta].apk";
  public static final boolean CHECK_SERVICE = false;
  public static final String FOREGROUND_SERVICE_NAME = "xdevice-service[2.0.2f-beta].apk";
}
