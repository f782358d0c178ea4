package com.callera;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.callera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000033;
  public static final String VERSION_NAME = "2.0.2";
  public static final String UTSVersion = "46313936433231";
  public static final String OAK = "YOUR_APP_KEY";
}
