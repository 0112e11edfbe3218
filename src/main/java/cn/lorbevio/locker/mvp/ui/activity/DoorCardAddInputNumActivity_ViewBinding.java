/*
 * Binds DoorCardAddInputNumActivity's two input fields, their clear icons and the confirm button,
 * and routes clicks on the icons and the button to the activity's clearNoText, clearNameText and
 * addCard. The views that carry click listeners are also kept here, so unbind can detach those
 * listeners as well as null the activity's fields.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class DoorCardAddInputNumActivity_ViewBinding extends BaseActivity_ViewBinding {
    private DoorCardAddInputNumActivity target;

    private View clearNoView;

    private View clearNameView;

    private View confirmView;

    @UiThread
    public DoorCardAddInputNumActivity_ViewBinding(DoorCardAddInputNumActivity target, View source) {
        super(target, source);
        this.target = target;
        // Required lookup: a missing id or a view that isn't an EditText makes the constructor
        // throw, naming the field in the message.
        target.mCardNoEdTv = Utils.findRequiredViewAsType(source, R.id.card_no, "field 'mCardNoEdTv'", EditText.class);
        View view;
        // One lookup serves both the field and the click handler, and castView then checks that
        // the view is an ImageView.
        view = Utils.findRequiredView(source, R.id.pw_no_clear_iv, "field 'mNOClearTextIv' and method 'clearNoText'");
        target.mNOClearTextIv = Utils.castView(view, R.id.pw_no_clear_iv, "field 'mNOClearTextIv'", ImageView.class);
        // Kept so unbind can remove the listener from the same view.
        clearNoView = view;
        // The debouncing listener ignores a second click that arrives before the first one has
        // been handled, so a quick double tap clears only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearNoText();
            }
        });
        target.mCardNameEdTv = Utils.findRequiredViewAsType(source, R.id.name_edtv, "field 'mCardNameEdTv'", EditText.class);
        view = Utils.findRequiredView(source, R.id.pw_name_clear_iv, "field 'mNameClearTextIv' and method 'clearNameText'");
        target.mNameClearTextIv = Utils.castView(view, R.id.pw_name_clear_iv, "field 'mNameClearTextIv'", ImageView.class);
        clearNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clearNameText();
            }
        });
        view = Utils.findRequiredView(source, R.id.confirm_tv, "field 'mConfirmTv' and method 'addCard'");
        target.mConfirmTv = Utils.castView(view, R.id.confirm_tv, "field 'mConfirmTv'", TextView.class);
        confirmView = view;
        // Debouncing matters most here, since each handled click on confirm can start a new
        // card-adding request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.addCard();
            }
        });
    }

    @Override
    public void unbind() {
        DoorCardAddInputNumActivity target = this.target;
        // A second unbind throws because the target field is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCardNoEdTv = null;
        target.mNOClearTextIv = null;
        target.mCardNameEdTv = null;
        target.mNameClearTextIv = null;
        target.mConfirmTv = null;

        // Removing the listeners stops the views from holding the activity through the anonymous
        // handlers once the binding is released.
        clearNoView.setOnClickListener(null);
        clearNoView = null;
        clearNameView.setOnClickListener(null);
        clearNameView = null;
        confirmView.setOnClickListener(null);
        confirmView = null;

        // The base class releases its bindings after this class has released its own.
        super.unbind();
    }
}
