package com.renrevia.cloudsynergy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renrevia.cloudsynergy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ycxt";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.200403005";
  public static final String IP = "https://pub.example/pub/sys/company/getIp.do";
}
