/*
 * Permission name strings kept as constants in a nested class.
 */
package io.cordova.myapp1f78ed;

public final class Manifest {
  public static final class permission {
    /**
     * The name carries this app's package as its prefix.
     */
    public static final String C2D_MESSAGE = "io.cordova.myapp1f78ed.permission.C2D_MESSAGE";
    public static final String BaiduPush = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.cordova.plugin.BaiduPush";
  }
}
