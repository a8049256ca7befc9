package cn.dorvaza.king;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.dorvaza.king";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20011;
  public static final String VERSION_NAME = "1.0.11";
}
