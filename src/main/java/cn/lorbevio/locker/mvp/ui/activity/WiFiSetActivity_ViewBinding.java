/*
 * Binds WiFiSetActivity's views from a root view. The constructor looks up each required view by
 * id, casts it to the field's type and stores it in the activity, and it routes the confirm
 * button's clicks to backToSettingActivity. unbind reverses this, clearing every field and the
 * click listener before handing off to BaseActivity_ViewBinding. Each instance can be bound once
 * and unbound once, in that order.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CircleLoadingView;

public class WiFiSetActivity_ViewBinding extends BaseActivity_ViewBinding {
    private WiFiSetActivity target;

    /**
     * Kept only so unbind can detach the click listener from the confirm button.
     */
    private View confirmBtnView;

    @UiThread
    public WiFiSetActivity_ViewBinding(WiFiSetActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mCircleLoadingView = Utils.findRequiredViewAsType(source, R.id.circle_loading_view,
                "field 'mCircleLoadingView'", CircleLoadingView.class);
        target.mCountDownTV = Utils.findRequiredViewAsType(source, R.id.tv_countdown,
                "field 'mCountDownTV'", TextView.class);
        target.mSetSuccessLayout = Utils.findRequiredViewAsType(source, R.id.ll_layout_set_success,
                "field 'mSetSuccessLayout'", LinearLayout.class);
        target.mSettingLayout = Utils.findRequiredViewAsType(source, R.id.ll_layout_wifi_set,
                "field 'mSettingLayout'", LinearLayout.class);

        View view = Utils.findRequiredView(source, R.id.tv_set_wifi_success_confirm,
                "field 'mConfirmBtn' and method 'backToSettingActivity'");
        target.mConfirmBtn = Utils.castView(view,
                R.id.tv_set_wifi_success_confirm, "field 'mConfirmBtn'",
                TextView.class);
        confirmBtnView = view;
        // DebouncingOnClickListener ignores further taps until the first one has been handled on
        // the main thread.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.backToSettingActivity();
            }
        });

        target.mSetWiFiSuccessHintTv = Utils.findRequiredViewAsType(source, R.id.tv_wifi_set_hint,
                "field 'mSetWiFiSuccessHintTv'", TextView.class);
    }

    @Override
    public void unbind() {
        WiFiSetActivity target = this.target;
        // A second unbind throws, since target is cleared by the first call.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mCircleLoadingView = null;
        target.mCountDownTV = null;
        target.mSetSuccessLayout = null;
        target.mSettingLayout = null;
        target.mConfirmBtn = null;
        target.mSetWiFiSuccessHintTv = null;

        // Removing the listener drops the anonymous listener's reference to the activity.
        confirmBtnView.setOnClickListener(null);
        confirmBtnView = null;

        super.unbind();
    }
}
