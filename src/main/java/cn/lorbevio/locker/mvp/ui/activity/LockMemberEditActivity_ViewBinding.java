/*
 * Connects LockMemberEditActivity's view fields to its layout and routes taps to its handlers with
 * ButterKnife's helpers. The constructor finds each required view by id, failing with the quoted
 * description if one is missing. It attaches a DebouncingOnClickListener to five clickable views.
 * unbind undoes this by clearing the fields and detaching the listeners; a second call finds
 * target null and throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class LockMemberEditActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private LockMemberEditActivity target;

    /**
     * Clickable views are kept here so unbind can detach their listeners; rl_name has no field in
     * the activity and is reachable only through viewName.
     */
    private View viewAuthTime;
    private View viewPwd;
    private View viewFinger;
    private View viewDone;
    private View viewName;

    @UiThread
    public LockMemberEditActivity_ViewBinding(LockMemberEditActivity target, View source) {
        // The base binding handles the fields inherited from BaseActivity before this class binds
        // its own.
        super(target, source);

        this.target = target;

        target.tvMobile = Utils.findRequiredViewAsType(source, R.id.tv_mobile, "field 'tvMobile'", TextView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        target.ivEditName = Utils.findRequiredViewAsType(source, R.id.iv_edit_name, "field 'ivEditName'", ImageView.class);
        View view;
        // A view that is both a field and a click target is found once and then cast, so the field
        // and the listener share the same instance.
        view = Utils.findRequiredView(source, R.id.rl_auth_time, "field 'rlAuthTime' and method 'authTime'");
        target.rlAuthTime = Utils.castView(view, R.id.rl_auth_time, "field 'rlAuthTime'", RelativeLayout.class);
        viewAuthTime = view;
        // The debouncing listener ignores rapid repeated taps, so a double tap does not run
        // authTime twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.authTime();
            }
        });
        target.tvAuthTime = Utils.findRequiredViewAsType(source, R.id.tv_auth_time, "field 'tvAuthTime'", TextView.class);
        target.rlPwd = Utils.findRequiredViewAsType(source, R.id.rl_pwd, "field 'rlPwd'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.tv_pwd, "field 'tvPwd' and method 'managePwd'");
        target.tvPwd = Utils.castView(view, R.id.tv_pwd, "field 'tvPwd'", TextView.class);
        viewPwd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.managePwd();
            }
        });
        target.rlFinger = Utils.findRequiredViewAsType(source, R.id.rl_finger, "field 'rlFinger'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.tv_finger, "field 'tvFinger' and method 'manageFinger'");
        target.tvFinger = Utils.castView(view, R.id.tv_finger, "field 'tvFinger'", TextView.class);
        viewFinger = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.manageFinger();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_done, "field 'tvDone' and method 'deleteMember'");
        target.tvDone = Utils.castView(view, R.id.tv_done, "field 'tvDone'", TextView.class);
        viewDone = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.deleteMember();
            }
        });
        // rl_name is bound for its click only, which calls editName; that method decides whether
        // the editor opens.
        view = Utils.findRequiredView(source, R.id.rl_name, "method 'editName'");
        viewName = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.editName();
            }
        });
    }

    @Override
    public void unbind() {
        LockMemberEditActivity target = this.target;
        // Calling unbind a second time fails here instead of clearing already-null fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Clearing target first makes any later unbind call hit the check above.
        this.target = null;

        target.tvMobile = null;
        target.tvName = null;
        target.ivEditName = null;
        target.rlAuthTime = null;
        target.tvAuthTime = null;
        target.rlPwd = null;
        target.tvPwd = null;
        target.rlFinger = null;
        target.tvFinger = null;
        target.tvDone = null;

        // Each listener captures the activity, so detaching them stops the views from holding it.
        viewAuthTime.setOnClickListener(null);
        viewAuthTime = null;
        viewPwd.setOnClickListener(null);
        viewPwd = null;
        viewFinger.setOnClickListener(null);
        viewFinger = null;
        viewDone.setOnClickListener(null);
        viewDone = null;
        viewName.setOnClickListener(null);
        viewName = null;

        // The base fields are released last, after this class's own.
        super.unbind();
    }
}
