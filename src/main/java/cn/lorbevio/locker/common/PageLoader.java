package cn.lorbevio.locker.common;

import android.content.Context;

import cn.lorbevio.locker.inputs.LockerHelper;

/**
 * The app-update check under the name the about screens use; see {@link LockerHelper}.
 */
public class PageLoader extends LockerHelper {

    public PageLoader(Context context) {
        super(context);
    }

    public void load(int mode) {
        checkUpdate(mode);
    }

    public void setCallback(CallBack callback) {
        setCallBack(callback);
    }
}
