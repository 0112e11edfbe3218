/*
 * Binds FunctionIntroductionActivity's single list field to its layout, and clears it again on
 * unbind.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class FunctionIntroductionActivity_ViewBinding extends BaseActivity_ViewBinding {
    private FunctionIntroductionActivity target;

    @UiThread
    public FunctionIntroductionActivity_ViewBinding(FunctionIntroductionActivity target, View source) {
        super(target, source);

        this.target = target;

        // Requires the view with id RecyclerView to exist and be a RecyclerView. Otherwise the
        // lookup throws an error naming the field 'recyclerView'.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.RecyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        FunctionIntroductionActivity target = this.target;
        // Calling unbind twice throws, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;

        super.unbind();
    }
}
