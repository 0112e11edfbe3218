package cn.lorbevio.locker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.lorbevio.locker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MI";
  public static final int VERSION_CODE = 14029;
  public static final String VERSION_NAME = "2.1.1";
  public static final String HOST = cn.lorbevio.locker.network.ServerHost.host("http://lock-service.example/");
}
