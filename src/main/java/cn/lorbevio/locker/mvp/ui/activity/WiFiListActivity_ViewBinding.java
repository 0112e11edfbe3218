/*
 * Binds WiFiListActivity's three view fields and makes a tap on the failure layout call
 * refreshWiFiList. unbind clears the fields and that listener, and throws if it is called a second
 * time.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class WiFiListActivity_ViewBinding extends BaseActivity_ViewBinding {
    private WiFiListActivity target;

    private View wiFiFailLayoutView;

    @UiThread
    public WiFiListActivity_ViewBinding(WiFiListActivity target, View source) {
        super(target, source);
        this.target = target;

        target.mNoWiFiLayout = Utils.findRequiredView(source, R.id.layout_no_wifi, "field 'mNoWiFiLayout'");
        // The failure layout is both a field and the click target, so the one lookup is stored
        // twice. This class's own reference is the one unbind uses to remove the listener.
        View wiFiFailLayoutView = Utils.findRequiredView(source, R.id.layout_get_wifi_fail, "field 'mGetWiFiFailLayout' and method 'refreshWiFiList'");
        target.mGetWiFiFailLayout = wiFiFailLayoutView;
        this.wiFiFailLayoutView = wiFiFailLayoutView;
        this.wiFiFailLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.refreshWiFiList();
            }
        });
        target.mWiFiListView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mWiFiListView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        WiFiListActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mNoWiFiLayout = null;
        target.mGetWiFiFailLayout = null;
        target.mWiFiListView = null;

        // Removing the listener stops a late tap from calling refreshWiFiList on an unbound
        // activity.
        this.wiFiFailLayoutView.setOnClickListener(null);
        this.wiFiFailLayoutView = null;

        super.unbind();
    }
}
