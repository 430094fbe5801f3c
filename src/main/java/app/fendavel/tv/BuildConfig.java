package app.fendavel.tv;

/** Build-time constants. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.gamefa.tv";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "github";
  public static final boolean SELF_UPDATE = true;
  public static final int VERSION_CODE = 10011;
  public static final String VERSION_NAME = "1.0.11";
}
