package vip.wuven.android;

public final class BuildConfig {
  public static final String BASE_URL = "";
  public static final String VERSION = "1.2.0";
  public static final boolean DEBUG = false;

  private BuildConfig() {}
}
