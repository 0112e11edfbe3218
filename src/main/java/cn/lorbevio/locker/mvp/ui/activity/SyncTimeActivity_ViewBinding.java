/*
 * Butter Knife binding for SyncTimeActivity. The constructor looks up the two text views by id and
 * assigns them to the activity's fields, failing if either is missing, and unbind clears them
 * before the base binding unbinds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class SyncTimeActivity_ViewBinding extends BaseActivity_ViewBinding {
    private SyncTimeActivity target;

    @UiThread
    public SyncTimeActivity_ViewBinding(SyncTimeActivity target, View source) {
        super(target, source);

        this.target = target;

        target.tvCurrentTime = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'tvCurrentTime'", TextView.class);
        target.tvStartSync = Utils.findRequiredViewAsType(source, R.id.sync_time, "field 'tvStartSync'", TextView.class);
    }

    @Override
    public void unbind() {
        SyncTimeActivity target = this.target;
        // A second call to unbind throws, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvCurrentTime = null;
        target.tvStartSync = null;

        super.unbind();
    }
}
