/*
 * Connects LockRepairReportActivity to its layout through ButterKnife. The constructor looks up
 * each bound view by id, casts it to the field's type and stores it on the activity. It then
 * attaches debounced click listeners that call backWhenFeedBackSuc and confirmFeedback. unbind
 * reverses all of this and may run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

import com.jaredrummler.materialspinner.MaterialSpinner;

public class LockRepairReportActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private LockRepairReportActivity target;

  /**
   * Kept so that unbind can detach the back icon's click listener.
   */
  private View target38_backView;

  private View target38_confirmView;

  @UiThread
  public LockRepairReportActivity_ViewBinding(final LockRepairReportActivity target,
      View source) {
    super(target, source);
    this.target = target;
    // findRequiredViewAsType fails if the id is missing from source or has a different type, and
    // the quoted field name appears in its error message.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", MaterialSpinner.class);
    target.mEtLockType = Utils.findRequiredViewAsType(source, R.id.et_lock_type, "field 'mEtLockType'", ClearEditText.class);
    target.mCEtLockNo = Utils.findRequiredViewAsType(source, R.id.et_lock_no, "field 'mCEtLockNo'", ClearEditText.class);
    target.mEtLockPhone = Utils.findRequiredViewAsType(source, R.id.et_lock_phone, "field 'mEtLockPhone'", ClearEditText.class);
    target.mEtContents = Utils.findRequiredViewAsType(source, R.id.et_contents, "field 'mEtContents'", EditText.class);
    target.mTvWordSize = Utils.findRequiredViewAsType(source, R.id.tv_word_size, "field 'mTvWordSize'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_images, "field 'mRecyclerView'", RecyclerView.class);
    target.mViewFeedBackSuccess = Utils.findRequiredView(source, R.id.view_feed_back_success, "field 'mViewFeedBackSuccess'");
    target.mViewData = Utils.findRequiredView(source, R.id.view_data, "field 'mViewData'");
    target.rlFeedbackContent = Utils.findRequiredViewAsType(source, R.id.rl_feedback_content, "field 'rlFeedbackContent'", RelativeLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'backWhenFeedBackSuc'");
    target38_backView = view;
    // The debouncing listener ignores rapid repeated taps, so a fast double tap does not run the
    // handler twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backWhenFeedBackSuc();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'confirmFeedback'");
    target38_confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmFeedback();
      }
    });
  }

  @Override
  public void unbind() {
    LockRepairReportActivity target = this.target;
    // A second call throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared so the activity no longer holds the views after unbind.
    target.mSpinner = null;
    target.mEtLockType = null;
    target.mCEtLockNo = null;
    target.mEtLockPhone = null;
    target.mEtContents = null;
    target.mTvWordSize = null;
    target.mRecyclerView = null;
    target.mViewFeedBackSuccess = null;
    target.mViewData = null;
    target.rlFeedbackContent = null;

    // Listeners are detached before the view references are dropped.
    target38_backView.setOnClickListener(null);
    target38_backView = null;
    target38_confirmView.setOnClickListener(null);
    target38_confirmView = null;

    // The base binding's own cleanup runs last.
    super.unbind();
  }
}
