package com.valnoza.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.valnoza.mobile";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.3.0";

  public static final String API_HOST_OVERRIDE = "";

  // A run points the app at another server with -Dvalnoza.apiBaseUrl=...
  public static final String API_BASE_URL = System.getProperty("valnoza.apiBaseUrl", "https://api.app-service.example/api/v2");

  public static final int VERSION_CODE = 10300;
}
