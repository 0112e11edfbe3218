/*
 * Base fragment for screens hosted by OldBaseActivity: onAttach rejects any other host, and the
 * progress and message dialog helpers forward to that activity. Lifecycle hooks report page start
 * and end to MobclickAgent under the class's simple name, set the activity title from
 * getFragmentTitle, apply fonts once per created view, and unregister from the default EventBus in
 * onDestroy. A Handler runs posted runnables. The GoPlusDialog overloads fill in defaults and pass
 * them to one of two showing methods, which return null instead of a dialog when the activity is
 * gone or finishing.
 */
package cn.lorbevio.locker.old.locker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialog;
import cn.lorbevio.locker.old.widget.dialog.GoPlusDialogUtils;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

/**
 * 类功能说明 :fragment 基类，只能附加到 OldBaseActivity
 */
public class OldBaseFragment extends Fragment {

    /**
     * Set in onAttach; the dialog helpers dereference it, so they must only be called after the
     * fragment is attached.
     */
    private OldBaseActivity mActivity;
    /**
     * Created at construction, so it uses the looper of the thread that builds the fragment;
     * pending runnables stay queued until removed with removeDelayed.
     */
    private Handler mPostHandler = new Handler();

    private boolean mInitEffect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //是否重写onCreateOptionsMenu方法
        setHasOptionsMenu(hasOptionMenu());

        // Subclasses return a non-empty title to replace the host activity's title; null or an
        // empty string leaves the title unchanged.
        String title = getFragmentTitle();
        if (!TextUtils.isEmpty(title) && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same simple class name is passed to onPageStart in onResume, so each resume and
        // pause pair is reported under one page name.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fonts are applied once per view; the flag is reset in onDestroyView so a recreated
        // view is styled again.
        if (!mInitEffect) {
            PlatformUtils.applyFonts(getActivity(), view);
            mInitEffect = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mInitEffect = false;
    }

    /**
     * Read once in onCreate; subclasses return false to keep this fragment out of the options
     * menu.
     */
    protected boolean hasOptionMenu() {
        return true;
    }

    public String getFragmentTitle() {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host throws at attach time, so mActivity is always an OldBaseActivity for the
        // forwarding helpers below.
        if (context instanceof OldBaseActivity) {
            mActivity = (OldBaseActivity) context;
        } else {
            throw new RuntimeException("该fragment只能在BaseActivity中使用!");
        }
    }

    //---------onPostHandler-----
    protected void postDelayed(Runnable runnable) {
        // A zero delay still queues the runnable behind messages already on the looper instead of
        // running it inline.
        postDelayed(runnable, 0);
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        // Null runnables are ignored rather than handed to the Handler.
        if (runnable != null) {
            mPostHandler.postDelayed(runnable, delayMillis);
        }
    }

    protected void removeDelayed(Runnable runnable) {
        if (runnable != null) {
            mPostHandler.removeCallbacks(runnable);
        }
    }
    //---------onPostHandler-----

    protected void showProgressDialogIntederminate(boolean showCancle) {
        mActivity.showProgressDialogIntederminate(showCancle);
    }

    protected void dismissProgressDialog() {
        mActivity.dismissProgressDialog();
    }

    protected void showNoViewProgressDialog(boolean show) {
        mActivity.showNoViewProgressDialog(show);
    }

    protected Dialog showDialog(String message) {
        return mActivity.showDialog(message);
    }

    public Toolbar getToolbar() {
        Toolbar toolbar = null;
        try {
            if (getActivity() != null) {
                // Any exception from the cast or the lookup is printed and null is returned, so
                // callers must handle a null toolbar.
                toolbar = ((OldBaseActivity) this.getActivity()).getToolbar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toolbar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called unconditionally, whether or not the subclass registered this fragment.
        EventBus.getDefault().unregister(this);
    }

    protected GoPlusDialog showGoPlusDialog(String title) {
        // An empty content string, not null, is passed as the body.
        return showGoPlusDialog(title, "");
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content) {
        GoPlusDialog dialog = null;
        try {
            // A detached or finishing activity yields null without showing anything; exceptions
            // thrown while showing are printed and also give null.
            if (getActivity() == null || getActivity().isFinishing()) {
                return dialog;
            }
            dialog = GoPlusDialogUtils.showDialog(getActivity(), title, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr) {
        // Defaults cascade: showGoPlusDialog("t", "c", "OK") becomes (t, c, OK, false), then (t,
        // c, OK, false, null), then (t, c, OK, null, null, false), so this path has a null
        // negative string and is not cancelable.
        return showGoPlusDialog(title, content, positiveStr, false);
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr, boolean isCancel) {
        return showGoPlusDialog(title, content, positiveStr, isCancel, null);
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr, boolean isCancel, GoPlusDialogUtils.DialogCallback callback) {
        return showGoPlusDialog(title, content, positiveStr, null, callback, isCancel);
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr, String negativeStr) {
        // Unlike the isCancel overloads, this path defaults to a null callback and a cancelable
        // dialog.
        return showGoPlusDialog(title, content, positiveStr, negativeStr, null);
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr, String negativeStr, GoPlusDialogUtils.DialogCallback callback) {
        return showGoPlusDialog(title, content, positiveStr, negativeStr, callback, true);
    }

    protected GoPlusDialog showGoPlusDialog(String title, String content, String positiveStr, String negativeStr, GoPlusDialogUtils.DialogCallback callback, boolean cancelable) {
        GoPlusDialog dialog = null;
        try {
            // Same guard as the two-argument version; a null result means no dialog was shown.
            if (getActivity() == null || getActivity().isFinishing()) {
                return dialog;
            }
            dialog = GoPlusDialogUtils.showDialog(getActivity(), title, content, positiveStr, negativeStr, callback, cancelable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
