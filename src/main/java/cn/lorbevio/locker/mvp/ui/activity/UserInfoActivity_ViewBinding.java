/*
 * Connects UserInfoActivity's annotated fields and click methods to the views of its layout. The
 * constructor looks up each view by id, fills the activity's three view fields, and attaches a
 * listener that calls the matching activity method. It keeps its own reference to every clickable
 * view so that unbind can detach those listeners. It calls BaseActivity_ViewBinding first when
 * binding and last when unbinding.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;

public class UserInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Set in the constructor and nulled by unbind; a null value marks the binding as already
     * cleared.
     */
    private UserInfoActivity target;

    /**
     * Views that hold click listeners, kept only so that unbind can remove them.
     */
    private View nameItemView;
    private View phoneItemView;
    private View headPortraitView;
    private View loginPsdView;
    private View gesturePsdView;
    private View exitLoginView;
    private View factoryModeView;

    @UiThread
    public UserInfoActivity_ViewBinding(UserInfoActivity target, View source) {
        super(target, source);
        this.target = target;

        // Required lookups throw when the id is missing from the layout, and the quoted
        // description names the field or method in the message. The typed and cast variants also
        // fail when the view has a different type.
        target.ivHeadPortrait = Utils.findRequiredViewAsType(source, R.id.iv_head_portraits, "field 'ivHeadPortrait'", ImageView.class);
        // The name and phone items are both bound fields and click targets, so one lookup feeds
        // the field, the stored reference and the listener.
        View nameView = Utils.findRequiredView(source, R.id.name, "field 'csivName' and method 'modifyName'");
        target.csivName = Utils.castView(nameView, R.id.name, "field 'csivName'", CommonSettingItemView.class);
        this.nameItemView = nameView;
        // DebouncingOnClickListener drops clicks that arrive before the main thread has finished
        // with the previous one, so a double tap opens one screen. Separate taps on the
        // factory-mode view still each reach factoryMode.
        nameView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.modifyName();
            }
        });
        View phoneView = Utils.findRequiredView(source, R.id.phone_number, "field 'csivPhoneNumber' and method 'changePhoneNumber'");
        target.csivPhoneNumber = Utils.castView(phoneView, R.id.phone_number, "field 'csivPhoneNumber'", CommonSettingItemView.class);
        this.phoneItemView = phoneView;
        phoneView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changePhoneNumber();
            }
        });
        // The remaining items only trigger methods, so they are looked up without a cast and no
        // activity field is set.
        View headPortraitView = Utils.findRequiredView(source, R.id.head_portrait, "method 'modifyHeadPortrait'");
        this.headPortraitView = headPortraitView;
        headPortraitView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.modifyHeadPortrait();
            }
        });
        View loginPsdView = Utils.findRequiredView(source, R.id.modify_log_psd, "method 'modifyLoginPsd'");
        this.loginPsdView = loginPsdView;
        loginPsdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.modifyLoginPsd();
            }
        });
        View gesturePsdView = Utils.findRequiredView(source, R.id.modify_gesture_psd, "method 'modifyGesturePsd'");
        this.gesturePsdView = gesturePsdView;
        gesturePsdView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.modifyGesturePsd();
            }
        });
        View exitLoginView = Utils.findRequiredView(source, R.id.exit_login, "method 'exitLogin'");
        this.exitLoginView = exitLoginView;
        exitLoginView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.exitLogin();
            }
        });
        View factoryModeView = Utils.findRequiredView(source, R.id.tv_factory_mode, "method 'factoryMode'");
        this.factoryModeView = factoryModeView;
        factoryModeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.factoryMode();
            }
        });
    }

    @Override
    public void unbind() {
        // A second call to unbind throws here, because target is nulled on the first call.
        UserInfoActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.ivHeadPortrait = null;
        target.csivName = null;
        target.csivPhoneNumber = null;

        // Each listener is removed so the view no longer calls into the activity, and then its
        // reference is dropped.
        this.nameItemView.setOnClickListener(null);
        this.nameItemView = null;
        this.phoneItemView.setOnClickListener(null);
        this.phoneItemView = null;
        this.headPortraitView.setOnClickListener(null);
        this.headPortraitView = null;
        this.loginPsdView.setOnClickListener(null);
        this.loginPsdView = null;
        this.gesturePsdView.setOnClickListener(null);
        this.gesturePsdView = null;
        this.exitLoginView.setOnClickListener(null);
        this.exitLoginView = null;
        this.factoryModeView.setOnClickListener(null);
        this.factoryModeView = null;

        // Parent bindings are cleared after this class's own.
        super.unbind();
    }
}
