package tw.talrator.cyclepower;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.giant.ridelink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 20400;
  public static final String VERSION_NAME = "2.4.0";
  public static final String BUILD_DATE = "230321";
}
