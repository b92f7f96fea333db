package fi.dordenix.nabu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fi.dordenix.nabu";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1790868172;
  public static final String VERSION_NAME = "1.0.3.1";
  public static final String BASE_URL = "https://app.webapp.example/";
  public static final String CHANNEL = "release";
}
