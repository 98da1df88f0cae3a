package com.beldetia.xdevice_service;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int LOG_LEVEL = 2;
  public static final String APPLICATION_ID = "com.beldetia.xdevice_service";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "BLE_Foreground";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "2.0.2f-beta";
}
