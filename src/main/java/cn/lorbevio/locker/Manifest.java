/*
 * Holds the name of the app's JPush message permission as a string constant.
 */
package cn.lorbevio.locker;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "cn.lorbevio.locker.permission.JPUSH_MESSAGE";
  }
}
