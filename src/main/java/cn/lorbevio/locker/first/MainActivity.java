/*
 * Hosts a three-tab screen for one key, swapping a fragment per tab and sliding an indicator under
 * the chosen tab, while binding a BLE service and loading the user's name. onCreate reads the
 * launch extras first. Only if the key id resolves to a stored key does initViews set up the tabs,
 * the layout listeners that record each tab's X position, and the one-time guide. Tab clicks go
 * through tabClickListener to selectTab, which creates or reuses fragments from fragmentCache.
 * Activity results and permission results are forwarded to the fragment at selectedFragmentIndex,
 * and the service is bound in onResume and released in onDestroy.
 */
package cn.lorbevio.locker.first;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.inputs.LockerHelper;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.first.locker.LockerHomeFragment;
import cn.lorbevio.locker.first.member.LockerMemeberManagerFragment;
import cn.lorbevio.locker.first.locker.LockerSettingFragment;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.SystemSetActivity;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

    private View tabIndicator;
    private View homeTab;
    private View memberTab;
    private View settingTab;
    /**
     * X positions of the three tabs, recorded by the layout listeners in initViews; each stays 0
     * until its tab has been laid out.
     */
    private int homeTabX;
    private int memberTabX;
    private int settingTabX;
    /**
     * View id of the tab the indicator currently sits under; tabClickListener compares against it
     * to ignore repeat clicks.
     */
    private int selectedTabId;
    /**
     * Set from the launch extras. When the key exists, a null value opens the home tab, and any
     * other value, the empty string included, opens the settings tab.
     */
    String pageId = "";
    private boolean normalMode = false;
    private String keyId;
    private Key key;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the already selected tab does nothing, so no fragment swap or animation
            // runs.
            if (selectedTabId == v.getId()) {
                return;
            }
            // The start offset is the recorded X of the tab being left; the indicator's own X is
            // only a fallback when selectedTabId matches none of the three tabs.
            int indicatorStartX = (int) tabIndicator.getX();
            switch (selectedTabId) {
                case R.id.locker_home:
                    indicatorStartX = homeTabX;
                    break;
                case R.id.locker_member_manager:
                    indicatorStartX = memberTabX;
                    break;
                case R.id.locker_setting:
                    indicatorStartX = settingTabX;
                    break;
            }
            selectedTabId = v.getId();
            // Same fallback for the end offset if the clicked view is none of the three tabs.
            int indicatorEndX = (int) tabIndicator.getX();
            int indicatorY = (int) tabIndicator.getY();
            switch (selectedTabId) {
                case R.id.locker_home:
                    selectTab(0);
                    indicatorEndX = homeTabX;
                    break;
                case R.id.locker_member_manager:
                    selectTab(1);
                    indicatorEndX = memberTabX;
                    break;
                case R.id.locker_setting:
                    selectTab(2);
                    indicatorEndX = settingTabX;
                    break;
            }
            // A view animation does not change the indicator's layout position, so both offsets
            // are measured from the same base, and fill-after holds it at the end offset. For
            // example, leaving home at X 0 for settings at X 480 slides it from 0 to 480 over 300
            // ms.
            TranslateAnimation animation = new TranslateAnimation(indicatorStartX, indicatorEndX, 0, 0);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setDuration(300);
            tabIndicator.startAnimation(animation);
        }
    };

    /**
     * Index into fragmentClasses of the fragment now shown. It is -1 until the first swap, so the
     * result forwarding finds no fragment then.
     */
    private int selectedFragmentIndex = -1;
    /**
     * Order matches the tab indexes 0, 1 and 2 used by selectTab and the click listener.
     */
    Class<? extends BaseFragment>[] fragmentClasses = new Class[]{
            LockerHomeFragment.class,
            LockerMemeberManagerFragment.class,
            LockerSettingFragment.class};
    /**
     * Keeps each created fragment by index, so returning to a tab reuses the same instance instead
     * of building a new one.
     */
    HashMap<Integer, BaseFragment> fragmentCache = new HashMap<>();

    /**
     * Shows the fragment for index and highlights its tab. The swap runs only for an in-range
     * index that differs from the current one. The highlight update runs every time, and an
     * out-of-range index leaves no tab highlighted.
     */
    private void selectTab(int index) {
        if (index != selectedFragmentIndex && index < fragmentClasses.length && index >= 0) {
            BaseFragment fragment = fragmentCache.get(index);
            if (fragment == null) {
                try {
                    // Reflection needs a public no-argument constructor. If it throws
                    // InstantiationException or IllegalAccessException, the error is printed and
                    // the current fragment and index stay as they were.
                    BaseFragment newFragment = fragmentClasses[index].newInstance();
                    Bundle args = new Bundle();
                    // Every new fragment gets the key id this activity was opened with.
                    args.putString("PARAM_KEY_ID", keyId);
                    newFragment.setArguments(args);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (newFragment != null) {
                        selectedFragmentIndex = index;
                        transaction.replace(R.id.fragment, newFragment);
                        fragmentCache.put(index, newFragment);
                    }
                    transaction.commit();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                selectedFragmentIndex = index;
                transaction.replace(R.id.fragment, fragment);
                fragmentCache.put(index, fragment);
                transaction.commit();
            }
        }

        // All three tabs are cleared first, so at most one ends up selected.
        homeTab.setSelected(false);
        memberTab.setSelected(false);
        settingTab.setSelected(false);
        View selectedTab;
        switch (index) {
            case 0:
                selectedTab = homeTab;
                break;
            case 1:
                selectedTab = memberTab;
                break;
            case 2:
                selectedTab = settingTab;
                break;
            default:
                return;
        }
        selectedTab.setSelected(true);
    }

    private void initViews() {
        tabIndicator = findViewById(R.id.tab_indicator);
        homeTab = findViewById(R.id.locker_home);
        // Width and position are known only after layout, so each tab waits for a global layout
        // pass and removes its listener once it has real values.
        homeTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = homeTab.getWidth();
                if (width > 0) {
                    homeTabX = (int) homeTab.getX();
                    ViewGroup.LayoutParams layoutParams = tabIndicator.getLayoutParams();
                    // The indicator is as wide as the home tab minus padding on both sides; for
                    // example, a 360 px tab with 16 px padding gives 328 px.
                    layoutParams.width = width - getResources().getDimensionPixelOffset(R.dimen.indicator_horizontal_padding) * 2;
                    tabIndicator.setLayoutParams(layoutParams);
                    // The indicator becomes visible only once its width has been set.
                    tabIndicator.setVisibility(View.VISIBLE);
                    homeTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        homeTab.setOnClickListener(tabClickListener);
        memberTab = findViewById(R.id.locker_member_manager);
        memberTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) memberTab.getX();
                // An X of 0 is treated as not yet laid out, so the listener stays until a positive
                // value appears.
                if (x > 0) {
                    memberTabX = x;
                    memberTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        memberTab.setOnClickListener(tabClickListener);
        settingTab = findViewById(R.id.locker_setting);
        settingTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) settingTab.getX();
                if (x > 0) {
                    settingTabX = x;
                    // When the screen opened on settings, settingTabX was still unknown at
                    // selectTab time, so a zero-length animation jumps the indicator there now.
                    if (selectedTabId == R.id.locker_setting) {
                        TranslateAnimation animation = new TranslateAnimation(settingTabX, settingTabX, 0, 0);
                        animation.setFillAfter(true);
                        animation.setFillEnabled(true);
                        animation.setDuration(0);
                        tabIndicator.startAnimation(animation);
                    }
                    settingTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        settingTab.setOnClickListener(tabClickListener);
        // selectTab runs before selectedTabId is set, so selectedTabId matches the initial
        // fragment only after this block.
        if (pageId == null) {
            selectTab(0);
            selectedTabId = R.id.locker_home;
        } else {
            selectTab(2);
            selectedTabId = R.id.locker_setting;
        }
        guardLayout = findViewById(R.id.f1_guard_layout);
        // The guide is shown only once: the flag is saved as true on first display, so later
        // launches skip it.
        boolean isGuard = PreferenceUtils.getBoolean("guard_function_f1", false);
        if (!isGuard) {
            PreferenceUtils.putBoolean("guard_function_f1", true);
            guardLayout.setVisibility(View.VISIBLE);
            initGuide();
        }
    }

    private View guardCustomPwdView;
    private View guardMemberManagerView;
    private View guardPeriodPwdView;
    private View guardUnlockHistoryView;
    private View guardNotiHistoryView;
    private View guardLayout;

    /**
     * Wires the guide's steps in the order unlock history, custom password, member manager, period
     * password, notification history. The last step and the close button both hide the whole guide
     * layout.
     */
    private void initGuide() {
        // 关闭新手引导
        findViewById(R.id.guard_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardLayout.setVisibility(View.GONE);
            }
        });
        guardCustomPwdView = findViewById(R.id.guard_f1_custom_pwd);
        guardMemberManagerView = findViewById(R.id.guard_f1_member_manager);
        guardPeriodPwdView = findViewById(R.id.guard_f1_period_pwd);
        guardUnlockHistoryView = findViewById(R.id.guard_f1_unlock_history);
        guardNotiHistoryView = findViewById(R.id.guard_f1_noti_history);
        // Each guide step hides itself and shows the next one on click
        guardUnlockHistoryView.setVisibility(View.VISIBLE);
        guardUnlockHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardUnlockHistoryView.setVisibility(View.GONE);
                guardCustomPwdView.setVisibility(View.VISIBLE);
            }
        });
        guardCustomPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardCustomPwdView.setVisibility(View.GONE);
                guardMemberManagerView.setVisibility(View.VISIBLE);
            }
        });
        guardMemberManagerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardMemberManagerView.setVisibility(View.GONE);
                guardPeriodPwdView.setVisibility(View.VISIBLE);
            }
        });
        guardPeriodPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardPeriodPwdView.setVisibility(View.GONE);
                guardNotiHistoryView.setVisibility(View.VISIBLE);
            }
        });
        guardNotiHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardLayout.setVisibility(View.GONE);
            }
        });
    }

    private void loadUserInfo() {
        String url = ApiUrls.USER_INFO;
        // The reply is handled by requestCallback.
        HttpClient.execute(new RequestParams(url), requestCallback);
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    /**
     * Returns null until the service connects and again after it disconnects, so callers must
     * check.
     */
    public BleService getBleService() {
        return bleService;
    }

    private BleService bleService = null;
    /**
     * Marks that bindService has been called and unbindService is still owed.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is local, so its binder hands back the BleService object directly. Any
            // scan is stopped and the service reset as soon as it connects.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            // Dismisses the progress dialog, then shows the network error dialog. Posting with
            // zero delay defers the dialog until the current message has been handled.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            // Only the reply code HH0000, compared ignoring case, counts as success; any other
            // code shows the server's message in a dialog.
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                JSONObject object = response.getJson();
                if (object != null) {
                    try {
                        // The name is read from the reply's "data" object. A missing field or
                        // parse error is only logged, and no name is saved.
                        object = object.getJSONObject("data");
                        String name = object.getString("name");
                        object.getString("header_img");
                        AccountManager.saveName(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showDialog(response.getMessage());
                dismissProgressDialog();
            }
            dismissProgressDialog();
        }
    };


    @Override
    protected boolean isLaunchActivity() {
        // When opened with PARAM_NORMAL_MODE true, this activity reports that it is not the launch
        // activity; otherwise it reports that it is.
        return !normalMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment now shown so it can handle requests it started.
        BaseFragment fragment = fragmentCache.get(selectedFragmentIndex);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the base class's onCreate, so normalMode, keyId and pageId are
        // already set when it runs.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
            keyId = bundle.getString("PARAM_KEY_ID");
            pageId = bundle.getString("LockerWifiPageActivity.KEY_PAGE_ID");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_main);

        // With an empty key id, or an id that KeyManager does not find, initViews is skipped and
        // the tab, indicator and guide fields stay null. The user info request and LockerHelper
        // init still run.
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            initViews();
        }
        loadUserInfo();
        LockerHelper.init(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is offered only outside normal mode.
        if (!normalMode) {
            getMenuInflater().inflate(R.menu.activity_first_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a connected service has its callback cleared and is reset. Any binding made is
        // released.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // unbindService is called only when a binding is recorded, and the flag is cleared first.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Any open guide is hidden when a menu item is chosen; the null check covers the case
        // where initViews never ran.
        if (guardLayout != null) {
            guardLayout.setVisibility(View.GONE);
        }
        switch (item.getItemId()) {
            case R.id.locker_list:
                Bundle bundle = new Bundle();
                // The locker list is opened in normal mode, and the "frequently" preference is set
                // to 1.
                bundle.putBoolean("PARAM_NORMAL_MODE", true);
                ActivityUtils.startActivity(this, LockerListActivity.class, bundle);
                PreferenceUtils.putInt("frequently",1);
                break;
            case R.id.app_setting:
                ActivityUtils.startActivity(this,SystemSetActivity.class);
                break;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = fragmentCache.get(selectedFragmentIndex);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is requested only while no service is connected; the connection callback then
        // fills bleService.
        if (bleService == null) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

}
