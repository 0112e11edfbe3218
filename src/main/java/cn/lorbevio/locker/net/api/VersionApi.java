package cn.lorbevio.locker.net.api;

import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

/**
 * Latest app version (the path of network/Urls.UPDATE_VERSION, with the query that
 * utils/UpdateManager sends).
 */
public class VersionApi {

    //检查新版本
    public static void checkUpdateVersion(DefaultHttpRequest request) {
        request.addParam("app_id", "cn.lorbevio.locker")
                .addParam("app_os", "1")
                .post("system/app/latest_version");
    }

    public static void getLatestVersion(DefaultHttpRequest request) {
        checkUpdateVersion(request);
    }

    public static void checkVersion(DefaultHttpRequest request) {
        checkUpdateVersion(request);
    }
}
