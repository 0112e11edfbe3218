/*
 * Lists the Wi-Fi networks a lock reports and hands back the one the user taps. initParams sets
 * the layout and reads the lock, plus any ready-made list, from the intent. initViews then shows
 * that list or, when there is none, queries the lock through WifiSetup. A tap posts the chosen
 * network with the whole list as a WiFiSelectEvent and finishes the screen. The menu text and the
 * failure layout both clear the list and query again.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.WifiSetup;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.first.wifi.WiFiInfo;
import cn.lorbevio.locker.enums.PageState;
import cn.lorbevio.locker.event.WiFiSelectEvent;
import cn.lorbevio.locker.mvp.ui.adapter.WifiAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.cache.LockManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class WiFiListActivity extends BaseActivity {

    @BindView(R.id.recyclerview)
    RecyclerView mWiFiListView;
    @BindView(R.id.layout_no_wifi)
    View mNoWiFiLayout;
    @BindView(R.id.layout_get_wifi_fail)
    View mGetWiFiFailLayout;

    private WifiAdapter adapter;
    private ArrayList<WiFiInfo> wiFiList;
    private Lock lock;

    /**
     * The list and lock come from a bundle nested under the "wiFiList" extra. When there is no
     * bundle, or it holds no lock, LockManager's current lock is used.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getBundleExtra("wiFiList");
        if (bundle != null) {
            wiFiList = (ArrayList<WiFiInfo>) bundle.getSerializable("wiFiListData");
            lock = (Lock) bundle.getSerializable("lock");
        }
        if (lock == null) {
            lock = LockManager.getCurrentLock();
        }
    }

    private void getWiFiList() {
        // Each callback checks isClosed first, so a reply arriving after the activity closed does
        // not touch its views.
        showLoading("");
        WifiSetup.queryWifiSsid(lock, new WifiSetup.WifiListCallback() {
            @Override
            public void showError(String error) {
                if (isClosed()) {
                    return;
                }
                hideLoading();

                showPageState(PageState.SHOW_ERROR_PAGE);
            }

            // A message reply is handled the same way as an error: the loading indicator is hidden
            // and the failure page is shown.
            @Override
            public void showMessage(String msg) {
                if (isClosed()) {
                    return;
                }
                hideLoading();
                showPageState(PageState.SHOW_ERROR_PAGE);
            }

            @Override
            public void onWifiListLoaded(ArrayList<WiFiInfo> wiFiList) {
                if (isClosed()) {
                    return;
                }
                hideLoading();
                // An empty result shows the no-Wi-Fi page instead of an empty list. A non-empty
                // result replaces the field, so later selection events carry the fresh list.
                if (wiFiList.size() > 0) {
                    showPageState(PageState.SHOW_LIST_PAGE);
                    WiFiListActivity.this.wiFiList = wiFiList;
                    adapter.setWifiList(WiFiListActivity.this.wiFiList);
                    adapter.notifyDataSetChanged();
                } else {
                    showPageState(PageState.SHOW_EMPTY_PAGE);
                }
            }
        });
    }

    /**
     * Each state makes exactly one of the three areas visible and sets the other two to GONE.
     */
    private void showPageState(PageState state) {
        switch (state) {
            case SHOW_EMPTY_PAGE:
                mNoWiFiLayout.setVisibility(View.VISIBLE);
                mGetWiFiFailLayout.setVisibility(View.GONE);
                mWiFiListView.setVisibility(View.GONE);
                break;
            case SHOW_ERROR_PAGE:
                mGetWiFiFailLayout.setVisibility(View.VISIBLE);
                mNoWiFiLayout.setVisibility(View.GONE);
                mWiFiListView.setVisibility(View.GONE);
                break;
            case SHOW_LIST_PAGE:
                mWiFiListView.setVisibility(View.VISIBLE);
                mNoWiFiLayout.setVisibility(View.GONE);
                mGetWiFiFailLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void initViews() {
        if (tvMenu != null) {
            tvMenu.setText(R.string.refresh);
        }
        // Both message layouts start hidden, so the list area is what shows first.
        mNoWiFiLayout.setVisibility(View.GONE);
        mGetWiFiFailLayout.setVisibility(View.GONE);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mWiFiListView.setLayoutManager(mLinearLayoutManager);
        adapter = new WifiAdapter();
        mWiFiListView.setAdapter(adapter);

        // A list passed in the intent is shown without querying the lock; a null or empty list
        // triggers the query.
        if (wiFiList != null && wiFiList.size() != 0) {
            adapter.setWifiList(wiFiList);
        } else {
            getWiFiList();
        }
        adapter.setOnWifiClickListener(new WifiAdapter.OnWifiClickListener() {
            @Override
            public void onWifiClick(WiFiInfo wifi) {
                EventBus.getDefault().post(new WiFiSelectEvent(wifi, wiFiList));
                finish();
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_wifi_list);
        readIntentExtras();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.please_select_wifi);
    }

    @Override
    protected void onDestroy() {
        // Disconnects the Bluetooth link to the lock's MAC address, however the screen is left.
        BleManager.disconnect(lock.getMac());
        super.onDestroy();
    }

    @Override
    public void onMenuTextClick(TextView tv) {
        super.onMenuTextClick(tv);
        refreshWiFiList();
    }

    @OnClick(R.id.layout_get_wifi_fail)
    void refreshWiFiList() {
        // The list is cleared in place because the adapter may hold this same instance. The list
        // page is then shown empty while the new query runs.
        if (null != wiFiList) {
            wiFiList.clear();
        } else {
            wiFiList = new ArrayList<>();
        }
        adapter.setWifiList(wiFiList);
        showPageState(PageState.SHOW_LIST_PAGE);
        getWiFiList();
    }
}
