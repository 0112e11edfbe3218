/*
 * Binds LockMemberEditNameActivity's name field and routes taps on tv_done to save through a
 * debounced listener; unbind clears both and throws if called twice.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class LockMemberEditNameActivity_ViewBinding extends BaseActivity_ViewBinding {
    private LockMemberEditNameActivity target;

    /**
     * Kept only so unbind can detach the click listener.
     */
    private View viewDone;

    @UiThread
    public LockMemberEditNameActivity_ViewBinding(LockMemberEditNameActivity target, View source) {
        super(target, source);

        this.target = target;

        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", ClearEditText.class);
        View view;
        // tv_done is bound for its click only; the activity has no field for it.
        view = Utils.findRequiredView(source, R.id.tv_done, "method 'save'");
        viewDone = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.save();
            }
        });
    }

    @Override
    public void unbind() {
        LockMemberEditNameActivity target = this.target;
        // A second unbind call fails here because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.etName = null;

        // The listener captures the activity, so detaching it stops the view from holding it.
        viewDone.setOnClickListener(null);
        viewDone = null;

        super.unbind();
    }
}
