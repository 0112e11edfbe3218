/*
 * Connects LockTransferActivity to its layout. The constructor looks up the phone field and the
 * transfer button in source, stores the field on the activity, and sends debounced button clicks
 * to transfer(). unbind undoes this and may run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class LockTransferActivity_ViewBinding extends BaseActivity_ViewBinding {
    private LockTransferActivity target;

    private View transferView;

    @UiThread
    public LockTransferActivity_ViewBinding(LockTransferActivity target, View source) {
        super(target, source);
        this.target = target;
        // Required lookup: a missing view or one of the wrong type fails here, with a message that
        // names the field.
        target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field \'etPhone\'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.btn_transfer, "method \'transfer\'");
        this.transferView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.transfer();
            }
        });
    }

    @Override // cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding
    public void unbind() {
        // Copied to a local so the fields can still be cleared after this.target is set to null.
        LockTransferActivity target = this.target;
        if (target != null) {
            this.target = null;
            target.etPhone = null;
            this.transferView.setOnClickListener(null);
            this.transferView = null;
            super.unbind();
            return;
        }
        // Reached on a second unbind, because the first call set target to null.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
