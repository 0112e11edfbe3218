/*
 * Binds PersonHeadPortraitActivity to its layout. The portrait image, the white title text and the
 * title bar go into the activity's fields, and the white menu and back icons are wired to
 * onIvMenuClick and onBack. Unbind clears the fields and listeners once and throws if called
 * again.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class PersonHeadPortraitActivity_ViewBinding extends BaseActivity_ViewBinding {
    private PersonHeadPortraitActivity target;
    private View menuView;
    private View backView;

    @UiThread
    public PersonHeadPortraitActivity_ViewBinding(final PersonHeadPortraitActivity target, View source) {
        super(target, source);
        this.target = target;
        // tvTitle is looked up by the tv_title_white id, and the two click targets by the white
        // icon ids; these are the views the activity's fields and handlers actually get.
        target.ivHeadPortrait = Utils.findRequiredViewAsType(source, R.id.iv_head_portrait, "field 'ivHeadPortrait'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title_white, "field 'tvTitle'", TextView.class);
        target.rlTitle = Utils.findRequiredViewAsType(source, R.id.rl_title, "field 'rlTitle'", RelativeLayout.class);
        // The menu icon is kept only for its listener; no activity field holds it.
        View view = Utils.findRequiredView(source, R.id.iv_menu_white, "method \'onIvMenuClick\'");
        this.menuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIvMenuClick();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.iv_back_white, "method \'onBack\'");
        this.backView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack();
            }
        });
    }

    @Override
    public void unbind() {
        PersonHeadPortraitActivity target = this.target;
        // target is set to null on the first call, so a second call throws here.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.ivHeadPortrait = null;
        target.tvTitle = null;
        target.rlTitle = null;
        // Each listener is removed before its view reference is dropped, and then the base class
        // finishes the unbind.
        this.menuView.setOnClickListener(null);
        this.menuView = null;
        this.backView.setOnClickListener(null);
        this.backView = null;
        super.unbind();
    }
}
