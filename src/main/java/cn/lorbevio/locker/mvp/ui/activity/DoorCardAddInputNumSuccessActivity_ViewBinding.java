/*
 * Binds the confirm button and back icon of DoorCardAddInputNumSuccessActivity and sends their
 * clicks to add and back. The clickable views are kept in their own fields, so unbind can detach
 * their listeners and clear the activity's references.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class DoorCardAddInputNumSuccessActivity_ViewBinding extends BaseActivity_ViewBinding {
    private DoorCardAddInputNumSuccessActivity target;

    private View confirmView;

    private View backView;

    @UiThread
    public DoorCardAddInputNumSuccessActivity_ViewBinding(final DoorCardAddInputNumSuccessActivity target, View source) {
        super(target, source);
        this.target = target;
        View view;
        // A single required lookup feeds both the field and the click handler; a missing
        // btn_confirm id throws at once.
        view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'mConfirmTv' and method 'add'");
        // castView checks that the found view is a TextView before it is stored.
        target.mConfirmTv = Utils.castView(view, R.id.btn_confirm, "field 'mConfirmTv'", TextView.class);
        confirmView = view;
        // The debouncing listener drops a click that arrives while an earlier one is still
        // pending, so add runs once per tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.add();
            }
        });
        view = Utils.findRequiredView(source, R.id.back_iv, "field 'mBackIv' and method 'back'");
        target.mBackIv = Utils.castView(view, R.id.back_iv, "field 'mBackIv'", ImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
    }

    @Override
    public void unbind() {
        DoorCardAddInputNumSuccessActivity target = this.target;
        // A second unbind throws, because target was nulled by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mConfirmTv = null;
        target.mBackIv = null;

        // Listeners are removed before the references are dropped, so the views no longer point
        // back at the activity.
        confirmView.setOnClickListener(null);
        confirmView = null;
        backView.setOnClickListener(null);
        backView = null;

        // The base class releases its own bindings last.
        super.unbind();
    }
}
