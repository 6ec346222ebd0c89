package ru.jalratro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.jalratro.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.6.11";
  public static final String API_URL = System.getProperty("api.url", "https://api.example/api");
}
