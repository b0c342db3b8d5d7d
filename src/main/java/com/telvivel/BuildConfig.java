package com.telvivel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synerel.betting.tips.football.basketball";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.0.49";
  public static final String REACT_FOOTBALL_API_BASE_URL = "https://footballapi.example/api/v1";
  public static final String REACT_FOOTBALL_API_KEY = "YOUR_API_KEY";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
