/*
 * Connects FirmwareOtaInfoActivity's view fields to its layout and routes clicks on the update row
 * to startUpdateMethod. The constructor looks up each view by id and assigns it into the activity.
 * unbind reverses this exactly once, clearing the fields and the click listener.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.MyTextView;

public class FirmwareOtaInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
    private FirmwareOtaInfoActivity target;

    /**
     * Kept separately from the activity's field so unbind can still remove the click listener
     * after the target's references are set to null.
     */
    private View submitView;

    @UiThread
    public FirmwareOtaInfoActivity_ViewBinding(final FirmwareOtaInfoActivity target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws an IllegalStateException naming the field when the id is
        // missing or the view has another type.
        target.mTvNewVersion = Utils.findRequiredViewAsType(source, R.id.tv_new_version, "field 'mTvNewVersion'", TextView.class);
        target.mTvNowVersion = Utils.findRequiredViewAsType(source, R.id.tv_now_version, "field 'mTvNowVersion'", TextView.class);
        target.mTvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'mTvDescription'", MyTextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.rl_update, "field 'mSubmitView' and method 'startUpdateMethod'");
        target.mSubmitView = view;
        submitView = view;
        // DebouncingOnClickListener ignores further clicks until the current one has been posted
        // through the main thread, so a quick double tap calls startUpdateMethod once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startUpdateMethod();
            }
        });
        target.mDescriptionTitleView = Utils.findRequiredView(source, R.id.tv_desc, "field 'mDescriptionTitleView'");
        target.viewAlpha = Utils.findRequiredView(source, cn.lorbevio.locker.R.id.view_alpha, "field 'viewAlpha'");
    }

    @Override
    public void unbind() {
        FirmwareOtaInfoActivity target = this.target;
        // A second unbind fails fast, because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvNewVersion = null;
        target.mTvNowVersion = null;
        target.mTvDescription = null;
        target.mSubmitView = null;
        target.mDescriptionTitleView = null;
        target.viewAlpha = null;

        submitView.setOnClickListener(null);
        submitView = null;

        super.unbind();
    }
}
