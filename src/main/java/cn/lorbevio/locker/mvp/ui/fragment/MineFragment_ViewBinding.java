/*
 * Connects the fragment's fields and click methods to views in the inflated layout, and later
 * undoes that. The constructor looks up each view, stores four of them in the fragment's fields,
 * and attaches listeners that call six click methods. It keeps each clicked view in its own field
 * so unbind can remove the listeners. unbind is meant to run once, after the constructor.
 */
package cn.lorbevio.locker.mvp.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;

public class MineFragment_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, and a second unbind call detects that.
     */
    private MineFragment target;

    private View aboutVersionView;
    private View userInfoView;
    private View lockPairView;
    private View feedbackView;
    private View oneKeyShareView;
    private View aboutGoPlusView;

    @UiThread
    public MineFragment_ViewBinding(final MineFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing or the view has the wrong type; the
        // quoted text names the member in the error message.
        target.ivHeadPortrait = Utils.findRequiredViewAsType(source, R.id.ivHeadPortrait, "field 'ivHeadPortrait'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        // csivAboutVersion is both a field and a click target, so one lookup feeds both the cast
        // and the listener.
        view = Utils.findRequiredView(source, R.id.csivAboutVersion, "field 'csivAboutVersion' and method 'aboutVersion'");
        target.csivAboutVersion = Utils.castView(view, R.id.csivAboutVersion, "field 'csivAboutVersion'", CommonSettingItemView.class);
        aboutVersionView = view;
        // DebouncingOnClickListener ignores clicks that come in quick succession, so a fast double
        // tap reaches aboutVersion only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.aboutVersion();
            }
        });
        target.mTitleView = Utils.findRequiredView(source, R.id.mTitleView, "field 'mTitleView'");
        // Views bound only for clicks are kept in this object, not in the fragment.
        view = Utils.findRequiredView(source, R.id.userInfo, "method 'userInfo'");
        userInfoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.userInfo();
            }
        });
        view = Utils.findRequiredView(source, R.id.lockPair, "method 'lockPair'");
        lockPairView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.lockPair();
            }
        });
        view = Utils.findRequiredView(source, R.id.csivFeedback, "method 'feedback'");
        feedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.feedback();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnShared, "method 'oneKeyShare'");
        oneKeyShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.oneKeyShare();
            }
        });
        view = Utils.findRequiredView(source, R.id.csivAboutGoPlus, "method 'aboutGoPlus'");
        aboutGoPlusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.aboutGoPlus();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MineFragment target = this.target;
        // A second call fails at once instead of reaching the listener fields, which are already
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing these fields drops the fragment's references to views that are being destroyed.
        target.ivHeadPortrait = null;
        target.tvName = null;
        target.csivAboutVersion = null;
        target.mTitleView = null;

        // Removing each listener drops the view's reference to the fragment, which each anonymous
        // listener holds through target.
        aboutVersionView.setOnClickListener(null);
        aboutVersionView = null;
        userInfoView.setOnClickListener(null);
        userInfoView = null;
        lockPairView.setOnClickListener(null);
        lockPairView = null;
        feedbackView.setOnClickListener(null);
        feedbackView = null;
        oneKeyShareView.setOnClickListener(null);
        oneKeyShareView = null;
        aboutGoPlusView.setOnClickListener(null);
        aboutGoPlusView = null;
    }
}
