/*
 * Binds FingerGuideActivity's guide image, description text and start button by id, and sends
 * start taps to start(). unbind clears the two view fields and the listener, and it may run only
 * once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class FingerGuideActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerGuideActivity target;

  private View startView;

  @UiThread
  public FingerGuideActivity_ViewBinding(final FingerGuideActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Type-checked lookups fail with an error naming the field when the id is missing or the view
    // class differs.
    target.ivGuide = Utils.findRequiredViewAsType(source, R.id.iv_guide, "field 'ivGuide'", ImageView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_guide_start, "method 'start'");
    startView = view;
    // Debounced, so a quick double tap does not run start twice and build two enrollment helpers.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.start();
      }
    });
  }

  @Override
  public void unbind() {
    FingerGuideActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivGuide = null;
    target.tvDescription = null;

    // Removing the listener keeps a late tap from reaching the released activity.
    startView.setOnClickListener(null);
    startView = null;

    super.unbind();
  }
}
