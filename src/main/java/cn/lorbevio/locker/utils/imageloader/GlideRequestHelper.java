/*
 * Static wrappers that return Glide's RequestManager for an Activity or a plain Context by passing
 * the argument straight to Glide.with.
 */
package cn.lorbevio.locker.utils.imageloader;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * 获取 Glide 的 RequestManager
 */

public class GlideRequestHelper {

    public static RequestManager with(Activity activity){
        return Glide.with(activity);
    }

    public static RequestManager with(Context context){
        return Glide.with(context);
    }
}
