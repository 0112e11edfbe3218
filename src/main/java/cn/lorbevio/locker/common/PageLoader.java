package cn.lorbevio.locker.common;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

import cn.lorbevio.locker.api.ApiException;
import cn.lorbevio.locker.inputs.LockerHelper;

/**
 * The app-update check under the name the about screens use; see {@link LockerHelper}.
 */
public class PageLoader extends LockerHelper {

    public PageLoader(Context context) {
        super(context);
        this.context = context;
    }

    public void load(int mode) {
        checkUpdate(mode);
    }

    public void setCallback(CallBack callback) {
        setCallBack(callback);
    }

    /**
     * Set by the update screen while the server's latest version is newer than this one.
     */
    public boolean hasNewVersion;

    private final Context context;

    public void onLoadFailure(ApiException exception) {
        hasNewVersion = false;
        Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the newer version the server named; with show set, the update dialog opens at once.
     */
    public void handleVersionInfo(JSONObject json, boolean show) {
        hasNewVersion = true;
        if (show) {
            checkLoadNewVersion();
        }
    }

    /**
     * Asks again and offers the download of the newer version (the manual check, mode 2).
     */
    public void checkLoadNewVersion() {
        checkUpdate(2);
    }
}
