package com.telbelia.mobil;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telbelia.mobil";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "tam";
  public static final String SUNUCU = "https://sunucu.example";
  public static final String VERSION_NAME = "4.3.5";
  public static final int VERSION_CODE = 48;
  public static final boolean PLAY = false;
}
