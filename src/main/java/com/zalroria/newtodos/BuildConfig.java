package com.zalroria.newtodos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zalroria.newtodos";

  public static final String BUILD_DATE = "04:37 PM 12/11/2026";

  public static final String BUILD_FLAVOR = "apk";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "apk";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "1.1.7";
}
