/*
 * Connects the activity's annotated fields and click handlers to views found in the inflated
 * layout, and later undoes that wiring. The constructor looks up each required view by id, stores
 * it in the matching field on the target, and routes clicks on the two date labels to pickDate and
 * pickEndDate through debounced listeners. It keeps those two views so that unbind can detach
 * their listeners. unbind clears the target reference first, so a second call fails, then nulls
 * the fields and listeners before the base class runs its own cleanup.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderRecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class NotificationMsgActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Set in the constructor and nulled by unbind; a null value means the bindings have already
     * been cleared.
     */
    private NotificationMsgActivity target;

    /**
     * Kept only so unbind can remove this view's click listener.
     */
    private View startDateView;

    private View endDateView;

    @UiThread
    public NotificationMsgActivity_ViewBinding(NotificationMsgActivity target, View source) {
        super(target, source);
        this.target = target;
        View view;
        // findRequiredView fails when the id is absent from the layout, and its message names the
        // field and method that needed the view.
        view = Utils.findRequiredView(source, R.id.tv_start_date, "field 'mStartDate' and method 'pickDate'");
        target.mStartDate = Utils.castView(view, R.id.tv_start_date, "field 'mStartDate'", TextView.class);
        this.startDateView = view;
        // The debouncing listener keeps rapid repeated taps from opening several pickers.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.pickDate();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_end_date, "field 'mEndDate' and method 'pickEndDate'");
        target.mEndDate = Utils.castView(view, R.id.tv_end_date, "field 'mEndDate'", TextView.class);
        this.endDateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.pickEndDate();
            }
        });
        target.mEmptyLayout = Utils.findRequiredViewAsType(source, R.id.rl_empty, "field 'mEmptyLayout'", EmptyLayout.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'mRefreshLayout'", SmartRefreshLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_records, "field 'mRecyclerView'", PinnedHeaderRecyclerView.class);
    }

    @Override
    public void unbind() {
        NotificationMsgActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        
        target.mStartDate = null;
        target.mEndDate = null;
        target.mEmptyLayout = null;
        target.mRefreshLayout = null;
        target.mRecyclerView = null;
        
        // Detaching the listeners drops the anonymous classes that hold the target activity.
        startDateView.setOnClickListener(null);
        startDateView = null;
        endDateView.setOnClickListener(null);
        endDateView = null;
        
        super.unbind();
    }
}
