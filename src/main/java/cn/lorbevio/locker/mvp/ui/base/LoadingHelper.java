/*
 * Handles the shared screen plumbing for an Activity or BaseFragment host: it binds the host's
 * views with ButterKnife, keeps the RxJava disposables to cancel, and shows at most one dialog at
 * a time. Each show call first checks that the host is still alive and has a context, then
 * dismisses the current dialog and builds a new one in the dialog_loading style. release ends all
 * of this and is called from the host's destroy callback.
 */
package cn.lorbevio.locker.mvp.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.callback.HttpClient;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class LoadingHelper {
    /**
     * Only one of activity and fragment is set, depending on which constructor was used.
     */
    private Activity activity;
    private BaseFragment fragment;
    private Unbinder unbinder;
    private List<Disposable> disposables;
    /**
     * Shared by the message and loading dialogs; each new dialog replaces the previous one.
     */
    private Dialog dialog;

    public LoadingHelper(@NonNull Activity activity) {
        this.activity = activity;
        this.unbinder = ButterKnife.bind(activity);
    }

    public LoadingHelper(@NonNull BaseFragment fragment,View view) {
        this.fragment = fragment;
        this.unbinder = ButterKnife.bind(fragment,view);
    }

    private Context getContext() {
        if (activity != null)
            return activity;
        // A fragment that is not attached to an activity yields null, which makes the show methods
        // return without showing anything.
        Fragment hostFragment = fragment;
        if (hostFragment != null)
            return hostFragment.getActivity();
        return null;
    }

    /**
     * Only finishing and detached are checked here. A fragment that was never added passes this
     * check and is stopped by the null-context check instead.
     */
    private boolean isHostGone(){
        if(activity!=null) {
            if(activity.isFinishing()) {
                return true;
            }
        }
        if (fragment!=null) {
            if(fragment.isDetached()) {
                return true;
            }
        }
        return false;
    }

    public void addDisposable(Disposable disposable) {
        // Created on first use, so a helper that never received a disposable passes null to
        // HttpClient.cancelAll.
        if (disposables == null)
            disposables = new ArrayList<>();
        disposables.add(disposable);
    }

    /**
     * Works in a fixed order: the dialog first, then pending requests, then the view bindings.
     */
    public void release() {
        dismissDialog();
        HttpClient.cancelAll(disposables);
        if (unbinder != null)
            unbinder.unbind();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public void showMessageDialog(boolean cancelable, String msg) {
        if (isHostGone()) return;

        Context context = getContext();
        if (context == null) return;

        if (dialog != null)
            dialog.dismiss();

        dialog = new Dialog(context, R.style.dialog_loading);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_message);
        // An empty or null message hides the text view, leaving only the rest of the dialog
        // layout.
        if (TextUtils.isEmpty(msg)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
        }

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null)
            window.setAttributes(window.getAttributes());

        // One flag controls both the back key and taps outside the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        dialog.show();
    }

    public void showLoadingDialog(String msg) {
        showLoadingDialog(true, msg);
    }

    public void showLoadingDialog(boolean cancelable, String msg) {
        if (isHostGone()) return;

        Context context = getContext();
        if (context == null) return;

        if (dialog != null)
            dialog.dismiss();

        dialog = new Dialog(context, R.style.dialog_loading);
        // An empty or null msg picks the plain dialog_loading layout; any text picks
        // dialog_loading2 and fills its tv_message.
        View view = LayoutInflater.from(context).inflate(TextUtils.isEmpty(msg) ?
                R.layout.dialog_loading : R.layout.dialog_loading2, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_message);

        // tvMsg is null-checked because the plain layout need not contain tv_message.
        if (tvMsg != null && !TextUtils.isEmpty(msg))
            tvMsg.setText(msg);

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null)
            window.setAttributes(window.getAttributes());

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        dialog.show();
    }
}
