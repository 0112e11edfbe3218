/*
 * Binds BaseActivity's four header fields to views in a source view and sends taps on them to
 * BaseActivity.onClick. Each id is looked up on its own, so a missing view leaves its field null
 * and gets no listener. The views that are found are kept so unbind can remove their listeners and
 * clear the fields; unbind may run only once.
 */
package cn.lorbevio.locker.mvp.ui.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;
import cn.lorbevio.locker.R;

/**
 * ButterKnife生成的类
 */

public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;
    /**
     * Kept apart from target.ivBack because unbind nulls the target's fields before it removes the
     * listeners.
     */
    private View ivBackView;
    private View tvTitleView;
    private View tvMenuView;
    private View ivMenuView;

    @UiThread public BaseActivity_ViewBinding(final BaseActivity target, View source) {
        this.target = target;
        View view;
        view = source.findViewById(R.id.iv_back);
        // A view of the wrong class makes castView throw, and the field description is used in the
        // error message.
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        if(view!=null){
            ivBackView = view;
            // DebouncingOnClickListener ignores repeat clicks until the main thread has run its
            // reset, so a quick double tap reaches onClick once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
        }
        view = source.findViewById(R.id.tv_title);
        target.tvTitle = Utils.castView(view, R.id.tv_title, "field 'tvTitle'", TextView.class);
        if(view!=null){
            tvTitleView = view;
            // The title also gets a listener and is forwarded to the same onClick as the other
            // three views.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
        }
        view = source.findViewById(R.id.tv_menu);
        target.tvMenu = Utils.castView(view, R.id.tv_menu, "field 'tvMenu'", TextView.class);
        if(view!=null){
            tvMenuView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
        }
        view = source.findViewById(R.id.iv_menu);
        target.ivMenu = Utils.castView(view, R.id.iv_menu, "field 'ivMenu'", ImageView.class);
        if(view!=null){
            ivMenuView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClick(v);
                }
            });
        }
    }

    @Override
    @CallSuper public void unbind() {
        // The target reference is cleared first, so a second unbind call takes the else branch and
        // throws.
        BaseActivity boundTarget = this.target;
        if(boundTarget!=null) {
            this.target = null;
            boundTarget.ivBack = null;
            boundTarget.tvTitle = null;
            boundTarget.tvMenu = null;
            boundTarget.ivMenu = null;
            // Listeners are removed so these views no longer reach the activity through their
            // click callbacks.
            if(ivBackView!=null){
                ivBackView.setOnClickListener(null);
                ivBackView = null;
            }
            if(tvTitleView!=null){
                tvTitleView.setOnClickListener(null);
                tvTitleView = null;
            }
            if(tvMenuView!=null){
                tvMenuView.setOnClickListener(null);
                tvMenuView = null;
            }
            if(ivMenuView!=null){
                ivMenuView.setOnClickListener(null);
                ivMenuView = null;
            }
        } else {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }
}
