/*
 * Static shortcuts that get strings and colors from the application object returned by
 * BaseApplication.getApplication(), so callers need no Context.
 */
package cn.lorbevio.base.utils;

import cn.lorbevio.base.BaseApplication;

public class ResourceUtils {
	public static String getString(int resId){
		return BaseApplication.getApplication().getString(resId);
	}
	public static String getString(int resId, Object...formatArgs){
		return BaseApplication.getApplication().getString(resId, formatArgs);
	}
	
	public static int getColor(int resId){
		return BaseApplication.getApplication().getResources().getColor(resId);
	}
}
