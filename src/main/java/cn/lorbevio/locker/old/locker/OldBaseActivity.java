package cn.lorbevio.locker.old.locker;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialog;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialogUtils;

/**
 * Base of the old lock screens: the surface of cn.lorbevio.base.BaseActivity, with dialogs that
 * answer through GoPlusDialogUtils.DialogCallback.
 */
public class OldBaseActivity extends BaseActivity {

    public void showNoViewProgressDialog(boolean cancelable) {
        showProgressDialogIntederminate(cancelable);
    }

    public GoPlusDialog showGoPlusDialog(String title, String content, String positive, String negative,
                                         GoPlusDialogUtils.DialogCallback callback, boolean cancelable) {
        return GoPlusDialogUtils.showDialog(this, title, content, positive, negative, callback, cancelable);
    }
}
