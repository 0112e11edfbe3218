/*
 * Connects OpenLockRecordActivity to the views of its layout. Each required view is looked up by
 * id and stored in the activity's fields, and clicks on the start date, end date and update record
 * views go to pickStartDate, pickEndDate and updateRecord. The three clickable views are also kept
 * here so unbind can remove their listeners. Unbind then clears every field and can run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderRecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import cn.lorbevio.locker.R;

public class OpenLockRecordActivity_ViewBinding extends BaseActivity_ViewBinding {
    private OpenLockRecordActivity target;
    /**
     * Kept only so unbind can detach the click listener; each of these three holds the same view
     * as the matching activity field.
     */
    private View startDateView;
    private View endDateView;
    private View updateRecordView;

    @UiThread
    public OpenLockRecordActivity_ViewBinding(final OpenLockRecordActivity target, View source) {
        // The base binding is set up before this class binds its own views.
        super(target, source);
        this.target = target;
        // findRequiredView fails with the quoted description when the id is missing, so a layout
        // without this view cannot bind.
        View view = Utils.findRequiredView(source, R.id.tv_start_date, "field 'mTvStartDate' and method 'pickStartDate'");
        target.mTvStartDate = Utils.castView(view, R.id.tv_start_date, "field 'mTvStartDate'", TextView.class);
        this.startDateView = view;
        // DebouncingOnClickListener filters repeated quick taps before calling doClick, so a fast
        // double tap reaches pickStartDate once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.pickStartDate();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.tv_end_date, "field 'mTvEndDate' and method 'pickEndDate'");
        target.mTvEndDate = Utils.castView(view2, R.id.tv_end_date, "field 'mTvEndDate'", TextView.class);
        this.endDateView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.pickEndDate();
            }
        });
        target.mNoOpenLockRecordLayout = Utils.findRequiredViewAsType(source, R.id.rl_no_record, "field 'mNoOpenLockRecordLayout'", EmptyLayout.class);
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'mRefreshLayout'", SmartRefreshLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_records, "field 'mRecyclerView'", PinnedHeaderRecyclerView.class);
        View view3 = Utils.findRequiredView(source, R.id.tv_update_record, "field 'mTvUpdateRecord' and method 'updateRecord'");
        target.mTvUpdateRecord = Utils.castView(view3, R.id.tv_update_record, "field 'mTvUpdateRecord'", TextView.class);
        this.updateRecordView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.updateRecord();
            }
        });
        // This container is bound as a plain View, with no type cast and no click listener.
        target.mUpdateRecordView = Utils.findRequiredView(source, R.id.ll_update_record, "field 'mUpdateRecordView'");
    }

    @Override
    public void unbind() {
        OpenLockRecordActivity target = this.target;
        // target is set to null on the first call, so a second unbind throws here rather than
        // clearing twice.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mTvStartDate = null;
        target.mTvEndDate = null;
        target.mNoOpenLockRecordLayout = null;
        target.mRefreshLayout = null;
        target.mRecyclerView = null;
        target.mTvUpdateRecord = null;
        target.mUpdateRecordView = null;
        // Listeners are removed before the view references are dropped, so the views no longer
        // hold callbacks into the activity.
        this.startDateView.setOnClickListener(null);
        this.startDateView = null;
        this.endDateView.setOnClickListener(null);
        this.endDateView = null;
        this.updateRecordView.setOnClickListener(null);
        this.updateRecordView = null;
        // The base binding is cleared last, after this class has released its own views.
        super.unbind();
    }
}
