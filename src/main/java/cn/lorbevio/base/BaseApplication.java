package cn.lorbevio.base;

import android.app.Application;

/**
 * Base of the application object: keeps the running instance so that helpers without a Context
 * (ResourceUtils, StatisticUtil) can reach it.
 */
public class BaseApplication extends Application {

    private static BaseApplication sApplication;

    public BaseApplication() {
        sApplication = this;
    }

    public static BaseApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }
}
