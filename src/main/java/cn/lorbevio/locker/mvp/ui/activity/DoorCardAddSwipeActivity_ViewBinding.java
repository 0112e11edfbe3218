/*
 * Binds DoorCardAddSwipeActivity's back icon, guide picture, description and add button, and
 * routes back-icon clicks to back and add-button clicks to addCard. The two clickable views are
 * kept, so unbind can detach their listeners after clearing the activity's fields.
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

public class DoorCardAddSwipeActivity_ViewBinding extends BaseActivity_ViewBinding {
    private DoorCardAddSwipeActivity target;

    private View backView;

    private View addCardView;

    @UiThread
    public DoorCardAddSwipeActivity_ViewBinding(final DoorCardAddSwipeActivity target, View source) {
        super(target, source);
        this.target = target;
        View view;
        // The back icon is looked up by iv_back_swipe, and a missing id throws here with the field
        // and method named in the message.
        view = Utils.findRequiredView(source, R.id.iv_back_swipe, "field 'mBackIv' and method 'back'");
        target.mBackIv = Utils.castView(view, R.id.iv_back_swipe, "field 'mBackIv'", ImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        // Picture and description are bound without click handling; initViews swaps their content
        // by lock type.
        target.mLeadPictureIv = Utils.findRequiredViewAsType(source, R.id.lead_picture, "field 'mLeadPictureIv'", ImageView.class);
        target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
        // The add button has no field in the activity and is found only to attach the click
        // handler.
        view = Utils.findRequiredView(source, R.id.add_btn, "method 'addCard'");
        addCardView = view;
        // The debouncing listener drops a second tap that arrives before the first is handled, so
        // one tap starts one swipe flow.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addCard();
            }
        });
    }

    @Override
    public void unbind() {
        DoorCardAddSwipeActivity target = this.target;
        // A second unbind throws because the target field is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBackIv = null;
        target.mLeadPictureIv = null;
        target.tvDescription = null;

        // Detaching the listeners keeps the views from holding the activity after the binding is
        // released.
        backView.setOnClickListener(null);
        backView = null;
        addCardView.setOnClickListener(null);
        addCardView = null;

        // The base class releases its own bindings after this class has released its own.
        super.unbind();
    }
}
