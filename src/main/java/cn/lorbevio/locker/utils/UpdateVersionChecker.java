package cn.lorbevio.locker.utils;

import android.content.Context;

import cn.lorbevio.locker.bean.result.UpdateVersionInfoResult;
import cn.lorbevio.locker.event.BooleanEvent;
import cn.lorbevio.locker.event.StopEvent;
import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.net.api.VersionApi;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

import io.reactivex.disposables.Disposable;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import cn.lorbevio.locker.R;

/**
 * @Description :检查手机app 版本
 */

public class UpdateVersionChecker {
    /**
     * checkType 0 only reports through BooleanEvent whether an "S" update exists. 1 is the
     * automatic check with an "H" or "M" dialog. 2 is the manual check with an "S" dialog or a
     * toast.
     */
    private Context context;
    private int code;
    private List<String> upgradeWays;

    public UpdateVersionChecker(Context context) {
        this.context = context;
    }


    public void checkUpdate(int checkType, BaseView baseView) {
        VersionApi.checkUpdateVersion(new DefaultHttpRequest<UpdateVersionInfoResult>(UpdateVersionInfoResult.class, baseView) {


            @Override
            public void onSuccess(UpdateVersionInfoResult updateVersionInfoResult) {
                if (updateVersionInfoResult == null) {
                    if (checkType == 2) {
                        ToastUtils2.showShortResId(R.string.update_version_toast);
                    }
                } else {
                    code = updateVersionInfoResult.getCode();
                    upgradeWays = updateVersionInfoResult.getUpgrade_ways();
                    int localVersion = AppVersion.getVersionCode();
                    // Only a server code strictly greater than the local version code counts as an
                    // update. Equal codes are treated as up to date.
                    if (code > localVersion) {
                        if (checkType == 0) { // 轻度更新

                            if (upgradeWays != null && upgradeWays.contains("S")) {
                                EventBus.getDefault().post(new BooleanEvent(true));
                            }
                        } else if (checkType == 1) { //自动更新
                            if (upgradeWays == null) { //无此更新方式
                                return;
                            }
                            // "H" takes priority when both "H" and "M" are listed. StopEvent is
                            // posted before the dialog is built.
                            if (upgradeWays.contains("H")) {
                                EventBus.getDefault().post(new StopEvent());
                                UpdateDialog updateDialog = new UpdateDialog(context, updateVersionInfoResult, "H");
                                updateDialog.show();
                            } else if (upgradeWays.contains("M")) {
                                long lastUpdateTime = com.blankj.utilcode.util.SPUtils.getInstance().getLong("UPDATE_MANAGER_IGNORE_TIME", 0L);
                                long currentTimeMillis = System.currentTimeMillis();
                                // 259200000 ms = 3 × 24 × 3600 × 1000, i.e. three days since the
                                // last "later" press. The default of 0 lets the first check
                                // through.
                                if ((currentTimeMillis - lastUpdateTime) >= 259200000L) {
                                    EventBus.getDefault().post(new StopEvent());
                                    UpdateDialog updateDialog = new UpdateDialog(context, updateVersionInfoResult, "M");
                                    updateDialog.show();
                                }
                            }
                        } else if (checkType == 2) { //手动更新
                            if (upgradeWays != null && upgradeWays.contains("S")) {
                                UpdateDialog updateDialog = new UpdateDialog(context, updateVersionInfoResult, "S");
                                updateDialog.show();
                            } else {
                                ToastUtils2.showShortResId(R.string.update_version_toast);
                            }
                        }
                    } else { //本地版本已为最新
                        if (checkType == 0) {//轻度更新
                            // With no update, false is posted only when "S" is listed. Otherwise
                            // no event is sent.
                            if (upgradeWays != null && upgradeWays.contains("S")) {
                                EventBus.getDefault().post(new BooleanEvent(false));
                            }

                        } else if (checkType == 1) { //自动更新

                        } else if (checkType == 2) { //手动更新

                            ToastUtils2.showShortResId(R.string.update_version_toast);

                        }
                    }
                }
            }

            // Only the manual check uses the base loading and error handling. Checks 0 and 1 stay
            // silent.
            @Override
            public void onStart(Disposable disposable) {
                if (checkType == 2) {
                    super.onStart(disposable);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (checkType == 2) {
                    super.onError(errorCode, errorMessage);
                }
            }
        });
    }

}
