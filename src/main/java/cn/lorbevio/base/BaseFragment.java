/*
 * Gives fragments the helpers of BaseActivity: a main-thread Handler and a progress dialog, both
 * cleared in onDestroy, plus message dialogs built on the host activity. Dialogs need that
 * activity, so they only appear while the fragment is attached.
 */
package cn.lorbevio.base;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StatisticUtil;

/**
 * Base of the G1 fragments: the same progress dialog, message dialog and delayed posts as
 * {@link BaseActivity}, tied to this fragment.
 */
public class BaseFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MaterialDialog mProgressDialog;

    /**
     * The title a host shows for this fragment (tabs, toolbar).
     */
    public String getFragmentTitle() {
        // null by default; subclasses that a host shows in tabs or a toolbar override it.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticUtil.onFragmentResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticUtil.onFragmentPause(this);
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped, so none of them touches a fragment that is gone.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    public void postDelayed(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeDelayed(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public void showProgressDialogIntederminate(boolean cancelable) {
        dismissProgressDialog();
        // A fragment detached from its activity shows nothing; any earlier dialog was still closed
        // above.
        if (getActivity() == null) {
            return;
        }
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.content(R.string.base_loading);
        builder.progress(true, 0);
        builder.cancelable(cancelable);
        mProgressDialog = builder.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }
            mProgressDialog = null;
        }
    }

    public Dialog showDialog(String content) {
        return showDialog(null, content, null);
    }

    public Dialog showDialog(String title, String content, String button) {
        // Unlike BaseActivity, the dialog is not kept, so onDestroy doesn't close message dialogs.
        return DialogUtils.showInfoDialog(getActivity(), content, title, button, null);
    }
}
