/*
 * Entry screen that shows the user's lock keys from KeyManager, or jumps straight to one lock's
 * main screen. onCreate reads normalMode, then redirectToFrequentLocker either opens the stored
 * frequently used locker (when started as launcher) or calls initViews, which finds all views and
 * calls refreshLayout. refreshLayout picks a layout by key count: zero or one key uses the scroll
 * area, where a single key may open automatically, while two or more keys build the list adapter
 * through showEmptyLayout and setupListLayout. refreshLockers fetches a fresh list through
 * LockerWifiRequester and rebuilds the layout in its callback. The receiver registered in onResume
 * refreshes the adapter when a key-update broadcast arrives.
 */
package cn.lorbevio.locker.first.locker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.common.PageLoader;
import cn.lorbevio.locker.locker.install.InstallLockerHintActivity;
import cn.lorbevio.locker.first.setting.SystemSettingActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.MainActivity;
import cn.lorbevio.locker.newble.gateway.GatewayListFragment;
import cn.lorbevio.locker.old.Constants;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.List;

/**
 * 场景设备列表页面界面
 */
public class LockerListActivity extends BaseActivity {
    
    /**
     * Request code used both when asking for coarse location and when matching the answer in
     * handlePermissionResult.
     */
    private final static int REQUEST_LOCATION = 1;
    
    /**
     * Set once autoOpenSingleLocker has started a main screen, so later refreshLayout calls don't
     * start it again; reset to false in each onCreate.
     */
    private boolean launcherRedirected = false; // 是否已经重定向
    
    /**
     * Read from the intent's "extra" bundle in onCreate; while it is false, isLaunchActivity is
     * true, which enables the automatic redirects and the double-back exit.
     */
    private boolean normalMode = false; // 是否为普通方式启动
    
    /**
     * Created only once by showGatewayFragment; while it is non-null, later calls add no further
     * fragment.
     */
    private Fragment gatewayFragment;
    /**
     * 右下角添加按钮
     */
    private View addLockerBtnLarge;
    /**
     * 列表页添加按钮
     */
    private View addLockerBtn;
    /**
     * 设置常用锁按钮
     */
    private View setFrequentlyUsedBtn;
    /**
     * 没有列表和只有一个列表时的界面
     */
    PullToRefreshScrollView zeroOrOneScroll;
    /**
     * 只有一个列表时的item
     */
    private View oneLockerArea;
    private TextView oneLockerName;
    /**
     * 设备分类栏
     */
    private View categoryLayout;
    View catLockerList; // 列表分类按钮
    View catGatewayList;
    /**
     * Underline that catClickListener slides under the selected tab with a TranslateAnimation.
     */
    View tabIndicator;
    /**
     * 场景设备列表
     */
    private View lockerListArea;
    PullToRefreshListView lockerListView; // 列表
    /**
     * Null until setupListLayout runs, which happens only with two or more keys; onResume and the
     * receiver check for null before using it.
     */
    private LockerListAdapter lockerAdapter; // 列表适配器
    
    View gatewayListArea;

    private ImageView oneLockerManagerIcon;
    private TextView oneLockerManagerText;
    private ImageView oneLockerWifiIcon;
    private TextView lockerPowerText;
    private View frequentlyUsedHintIcon;
    ImageView lockerTitleImage;
    ImageView gatewayTitleImage;
    TextView lockerTitleText;
    TextView gatewayTitleText;

    private View lockerSearchLayout;
    private TextView lockSearchEdit;

    /**
     * 分类按钮宽度及指示条当前位置
     */
    int lockerTabWidth;
    int gatewayTabWidth;
    /**
     * Current x offset of the indicator in pixels, either 0 (locker tab) or lockerTabWidth
     * (gateway tab); each animation starts from it, so the indicator continues from where the last
     * one left it.
     */
    int indicatorOffset;

    /**
     * 默认锁ID
     */
    private String frequentlyUsedLockerId;

    /**
     * Switches between the locker list and the gateway list by selecting the tapped tab's image
     * and text, sliding the indicator and swapping visibility. Example with lockerTabWidth 360:
     * tapping the gateway tab animates 0→360, then tapping the locker tab animates 360→0, and
     * tapping the gateway tab twice animates 360→360, which doesn't move.
     */
    private View.OnClickListener catClickListener = new View.OnClickListener() {  // 点击事件

        @Override
        public void onClick(View v) {

            if (R.id.cat_locker_list == v.getId()) {
                lockerTitleImage.setSelected(true);
                lockerTitleText.setSelected(true);
                gatewayTitleImage.setSelected(false);
                gatewayTitleText.setSelected(false);

                TranslateAnimation anim = new TranslateAnimation(indicatorOffset, 0, 0, 0);
                // setFillAfter keeps the indicator at the end position after the 200 ms animation;
                // without it the view would jump back to its laid-out position.
                anim.setFillAfter(true);anim.setDuration(200);tabIndicator.startAnimation(anim);

                // Stored after the animation starts, so the next tap's animation begins from here.
                indicatorOffset = 0;

                lockerListView.setVisibility(View.VISIBLE);
                gatewayListArea.setVisibility(View.GONE);

            } else if (R.id.cat_gateway_list == v.getId()) {
                lockerTitleImage.setSelected(false);
                lockerTitleText.setSelected(false);
                gatewayTitleImage.setSelected(true);
                gatewayTitleText.setSelected(true);

                // lockerTabWidth stays 0 until the global layout listener in initViews has
                // measured the tab, so a tap before the first layout leaves the indicator where it
                // is.
                TranslateAnimation anim = new TranslateAnimation(indicatorOffset, lockerTabWidth, 0, 0);
                anim.setFillAfter(true);anim.setDuration(200);tabIndicator.startAnimation(anim);

                indicatorOffset = lockerTabWidth;

                lockerListView.setVisibility(View.GONE);
                gatewayListArea.setVisibility(View.VISIBLE);
            }
        }
    };
    
    /**
     * 是否有网关（智能设备列表）
     */
    private boolean hasGateways = false;
    
    /**
     * 新增场景设备
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Opens InstallLockerHintActivity with ADD_LOCKER_MODE set to true; the large add
            // button, the list add button and the set-frequently-used button all share this
            // listener.
            Bundle bundle = new Bundle();
            bundle.putBoolean("ADD_LOCKER_MODE", true);
            ActivityUtils.startActivity(LockerListActivity.this, InstallLockerHintActivity.class, bundle);
        }
    };
    /**
     * 广播接受者(新增和更新密钥)
     */
    private BroadcastReceiver keyUpdateReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Acts only on KEY_UPDATE_BROADCAST, and only once the list adapter exists; the
            // receiver is registered only between onResume and onPause, so broadcasts sent while
            // paused are not seen.
            if ("KEY_UPDATE_BROADCAST".equals(intent.getAction()) && lockerAdapter != null) {
                lockerAdapter.refresh();
            }
        }
    };
    /**
     * 用于处理退出程序的handler
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message clears the flag. handleBackPress sends one 2000 ms after the first back
            // press, which closes the window for the second press.
            backPressed = false;
        }
    };
    /**
     * 退出程序的变量标记
     */
    static boolean backPressed = false;

    MaterialDialog dialog;

    /**
     * One-time guide overlay; onOptionsItemSelected hides it when settings is opened from the
     * menu.
     */
    View guardLayout;
    
    /**
     * Handles the REQUEST_LOCATION answer. An empty result array (request cancelled) does nothing,
     * and a grant asks again only if the permission still reads as not granted. A denial shows the
     * dialog that leads to the app's settings page.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {

        switch (requestCode) {
        case REQUEST_LOCATION:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User allowed
                    if (!(ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },REQUEST_LOCATION);
                    }
                } else {
                    // User denied
                    showPermissionDialog();
                }}

        // The location case has no break, so it falls through to this no-op default.
        default:
            break;
        }
    }
    
    /**
     * Opens the main screen for the given key with PARAM_NORMAL_MODE set to true; a null key does
     * nothing. BLE-type keys save their power under the "power" preference and go to the newble
     * MainActivity, started from the application context. Every other type goes to the first
     * MainActivity.
     */
    private void openLocker(Key lockinfo) {
        
        if (lockinfo != null) {
            short lockerType = lockinfo.getLockerType();
            String keyId = lockinfo.getKeyId();
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", keyId);
            bundle.putBoolean("PARAM_NORMAL_MODE", true);
            if (lockerType == Constants.LOCKER_TYPE_BLE) {
                PreferenceUtils.put("power", lockinfo.getLockerPower());
                bundle.putString("TestCmdActivity.PARAM_KEY_ID", lockinfo.getKeyId());
                ActivityUtils.startActivity(GoPlusApplication.getContext(), MainActivity.class, bundle);
            } else {
                ActivityUtils
                        .startActivity(LockerListActivity.this, cn.lorbevio.locker.first.MainActivity.class, bundle);
            }
        }
        
    }
    
    /**
     * Shows the spinner on whichever pull-to-refresh view matches the current key count (the
     * scroll area for 0 or 1 key, the list for 2 or more). It then requests page 1 for lockerId,
     * and when the delegate reports back it stops that spinner and rebuilds the whole layout.
     */
    private void refreshLockers(final String lockerId) {

        if (KeyManager.getInstance().getKeyCount() <= 1) {
            zeroOrOneScroll.setRefreshing(true);
        } else {
            lockerListView.setRefreshing(true);
        }
        // Every caller in this file passes an empty lockerId.
        LockerWifiRequester.requestList(1, lockerId, new LockerWifiRequester.Delegate() {
            
            @Override
            public void onLockerWifiListRefreshed(int refreshedCount) {
                
                if (KeyManager.getInstance().getKeyCount() <= 1) {
                    zeroOrOneScroll.onRefreshComplete();
                } else {
                    lockerListView.onRefreshComplete();
                }
                // Rebuilding here lets a change in key count, for example from 1 to 3, switch from
                // the single-locker area to the list.
                refreshLayout(); 
            }
        });
    }
    
    /**
     * Runs once from onCreate. When started as launcher (normalMode false) with a stored
     * frequently used locker id, it opens that locker's main screen and finishes this activity, so
     * the list is never built. In every other case it builds the screen with initViews.
     */
    private void redirectToFrequentLocker() {

        String frequentId = PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", (String) null);
        if (!normalMode && !TextUtils.isEmpty(frequentId)) {
            Key key = KeyManager.getInstance().findKeyByLockerId(frequentId);
            // The stored id matches no key any more, so it is cleared to an empty string and the
            // list is shown instead.
            if (key == null) { 
                PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
                initViews();
            } else {
                // BLE-type lockers open the newble MainActivity and all others the first
                // MainActivity; setLauncherClass is given the same class that is started.
                if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                    setLauncherClass(new ComponentName(LockerListActivity.this, MainActivity.class));
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", key.getKeyId());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    ActivityUtils.startActivity(LockerListActivity.this, MainActivity.class, bundle);
                    finish();
                } else {
                    setLauncherClass(new ComponentName(LockerListActivity.this,
                            cn.lorbevio.locker.first.MainActivity.class));
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", key.getKeyId());
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    ActivityUtils.startActivity(LockerListActivity.this, cn.lorbevio.locker.first.MainActivity.class, bundle);
                    finish();
                }
            }
        } else {
            initViews();
        }
    }

    /**
     * 初始化布局
     */
    private void initViews() {

        // 设置没有列表和只有一个列表时的item
        zeroOrOneScroll = (PullToRefreshScrollView) findViewById(R.id.zero_or_one_area);
        ((ScrollView) zeroOrOneScroll.getRefreshableView()).setFillViewport(true);
        // Pull-to-refresh labels on the scroll area use the app typeface and the small progress
        // drawable, the same setup setupListLayout gives the list.
        ILoadingLayout zeroOrOneScrollProxy = zeroOrOneScroll.getLoadingLayoutProxy();
        zeroOrOneScrollProxy.setTextTypeface(ActivityUtils.getTypeface(LockerListActivity.this));
        zeroOrOneScrollProxy.setLoadingDrawable(getResources().getDrawable(
                R.drawable.goplus_progress_small));
        zeroOrOneScroll.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull on the zero-or-one area refreshes all lockers, using an empty id.
                refreshLockers("");
            }
        });
        oneLockerArea = findViewById(R.id.one_locker_area);
        // The field is reassigned to the view returned by applyRipple, and refreshLayout later
        // sets the click listener on that returned view.
        oneLockerArea = ViewUtils.applyRipple(oneLockerArea, ResourceUtils.getColor(R.color.ripple_color));
        oneLockerName = (TextView) findViewById(R.id.one_locker_name);
        oneLockerManagerIcon = (ImageView) findViewById(R.id.one_locker_manager_icon);
        oneLockerManagerText = (TextView) findViewById(R.id.one_locker_manager_text);
        oneLockerWifiIcon = (ImageView) findViewById(R.id.one_locker_wifi_icon);
        lockerPowerText = (TextView) findViewById(R.id.locker_manager_power_text);
        frequentlyUsedHintIcon = findViewById(R.id.frequently_used_hint_icon);
        // 设置场景设备列表
        lockerListArea = findViewById(R.id.locker_list_area);
        lockerListView = (PullToRefreshListView) findViewById(R.id.locker_list);
        // 设置联动设备和场景设备分类按钮
        categoryLayout = findViewById(R.id.category_layout);
        catLockerList = findViewById(R.id.cat_locker_list);
        catGatewayList = findViewById(R.id.cat_gateway_list);
        gatewayListArea = findViewById(R.id.gateway_list_area);
        tabIndicator = findViewById(R.id.tab_indicator);

        lockerTitleImage = (ImageView) findViewById(R.id.locker_title_image);
        lockerTitleText = (TextView) findViewById(R.id.locker_title_text);
        // 搜索框
        lockerSearchLayout = findViewById(R.id.locker_search_ll);
        lockSearchEdit = (TextView) findViewById(R.id.lock_search_edit);
        // Looked up before refreshLayout runs, because refreshLayout toggles its visibility by key
        // count.
        lockSearchEdit.setOnClickListener(searchClickListener);

        gatewayTitleImage = (ImageView) findViewById(R.id.gateway_title_image);
        gatewayTitleText = (TextView) findViewById(R.id.gateway_title_text);

        // Must be found before the refreshLayout call below, because setupListLayout may show this
        // overlay.
        guardLayout = findViewById(R.id.list_guard_layout_gesture);
        // Widths are 0 until the first layout pass. Each listener records its tab's width once and
        // then removes itself, so it doesn't run on every later layout.
        catLockerList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override
            public void onGlobalLayout() {
                lockerTabWidth = catLockerList.getWidth();
                catLockerList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        catGatewayList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gatewayTabWidth = catGatewayList.getWidth();
                catGatewayList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        catLockerList.setOnClickListener(catClickListener);
        catGatewayList.setOnClickListener(catClickListener);
        // Called only after every view above is found, since it reads most of them.
        refreshLayout();
        
        long refreshTimeStampLong = PreferenceUtils.get(
                "LockerListActivity.LAST_REFRESH_TIMESTAMP", Long.valueOf(0L));
        // Also refreshes when no timestamp is stored (default 0); a stored time 20 s ago skips the
        // refresh. The 250 ms delay posts the refresh after the current setup has finished.
        if ((System.currentTimeMillis() - refreshTimeStampLong) >= 30 * 1000) { // 超过30秒需要刷新
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    refreshLockers("");
                    
                }
            }, 250);
        }
       
        // 在系统版本号大于等于23的时候，需要进行动态权限申请的
        if (!(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {//没有权限，申请定位权限
            // The answer arrives in onRequestPermissionsResult with REQUEST_LOCATION as its
            // request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
        }
    }
    /**
     * 是否有联动设备
     */
    private boolean hasWifiLocker() {
        // Returns true as soon as one key has locker type LOCKER_TYPE_BLE, and false when there
        // are no keys. refreshLayout stores the result in hasGateways to decide whether the
        // category tabs and the gateway fragment appear.
        for (Key key : KeyManager.getInstance().getKeys()) {
            if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除不合法的最常用锁ID
     */
    private void clearInvalidFrequentLocker() {

        // A null or empty stored id is left alone. An id that matches no key's locker id is
        // overwritten with an empty string; the loop keeps going after a match, but the outcome is
        // the same.
        String frequentId = PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER",
                (String) null);
        if (!StringUtils.isEmpty(frequentId)) {
            boolean has = false;
            for (Key key : KeyManager.getInstance().getKeys()) {
                if (frequentId.equals(key.getLockerId())) {
                    has = true;
                }
            }
            if (!has) {
                PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", ""); 
            }
        }
    }
    /**
     * 刷新不同情况下的布局
     */
     final void refreshLayout() {
        
        // Each call rebuilds from the current KeyManager count; the search box appears at 10 or
        // more keys, so 9 keys hide it and 10 show it.
        final int lockersCount = KeyManager.getInstance().getKeyCount();
        if (lockersCount >= 10) {
            lockSearchEdit.setVisibility(View.VISIBLE);
        } else {
            lockSearchEdit.setVisibility(View.GONE);  
        }
        hasGateways = hasWifiLocker();
        // With any BLE-type key the tabs are shown and the gateway fragment is added; the title
        // switches between the device list title and the locker list title to match.
        if (hasGateways) {
            categoryLayout.setVisibility(View.VISIBLE);
            showGatewayFragment();
            setTitle(R.string.device_list_title);
        } else {
            categoryLayout.setVisibility(View.GONE);
            setTitle(R.string.locker_list_title);
        }
        // 0 or 1 key uses the scroll area; 2 or more go to showEmptyLayout, which shows the list.
        if (lockersCount <= 1) {
            lockerListArea.setVisibility(View.GONE);
            zeroOrOneScroll.setVisibility(View.VISIBLE);
            if (lockersCount > 0) {
                // This call may start a main screen and finish the activity, but the single-locker
                // row below is still filled in.
                autoOpenSingleLocker(); // 同时只有一个锁, 直接打开
                oneLockerArea.setVisibility(View.VISIBLE);
                final Key lockinfo = KeyManager.getInstance().getKey(0);
                if (lockinfo != null) {
                    if (lockinfo.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        String userId = lockinfo.getLockerUserId();
                        // A null user id or "01" shows the no-signal icon and any other value
                        // shows the wifi icon; only BLE-type keys update this icon.
                        int rssiRes = (userId == null || userId.equals("01")) ? R.drawable.rssi_no_ic
                                : R.drawable.wifi_one_ic;
                        oneLockerWifiIcon.setImageResource(rssiRes);
                    }
                    int lockerPower = lockinfo.getLockerPower();
                    // Maps power to one of six icons: 5 or less is empty, below 25, 45, 75 and 90
                    // give the 20, 40, 60 and 80 icons, and 90 or more gives the full one. For
                    // example, 30 gives the 40 icon and 75 gives the 80 icon.
                    int powerRes = lockerPower <= 5 ? R.drawable.ble_power_empty
                            : lockerPower < 25 ? R.drawable.ble_list_power_20
                                    : lockerPower < 45 ? R.drawable.ble_list_power_40
                                            : lockerPower < 75 ? R.drawable.ble_list_power_60
                                                    : lockerPower < 90 ? R.drawable.ble_list_power_80
                                                            : R.drawable.ble_list_power_100;
                    lockerPowerText.setText(lockerPower + "%");
                    oneLockerManagerIcon.setImageResource(powerRes);
                    // Shows the user comment as the name, falling back to the locker number when
                    // the comment is null or empty.
                    if (TextUtils.isEmpty(lockinfo.getLockerComment())) {
                        oneLockerName.setText(lockinfo.getLockerNo());
                    } else {
                        oneLockerName.setText(lockinfo.getLockerComment());
                    }
                    // The manager icon and text appear only for keys of type 1.
                    if (lockinfo.getType() == 1) {
                        oneLockerManagerIcon.setVisibility(View.VISIBLE);
                        oneLockerManagerText.setVisibility(View.VISIBLE);
                    } else {
                        oneLockerManagerIcon.setVisibility(View.GONE);
                        oneLockerManagerText.setVisibility(View.GONE);
                    }
                    // The listener captures this key, so each refreshLayout replaces it with one
                    // bound to the current first key.
                    oneLockerArea.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            openLocker(lockinfo);
                        }
                    });
                }
            } else {
                oneLockerArea.setVisibility(View.GONE);
            }
        } else {
            showEmptyLayout();
        }

        // Runs on every branch, so the large add button has its listener after every refresh.
        setupAddButtonLarge();
    }
     
    /**
    * 显示网关列表
    */
    private void showGatewayFragment() {

        // Added only once; later refreshLayout calls with BLE keys keep the existing fragment.
        if (gatewayFragment == null) {
            gatewayFragment = new GatewayListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, gatewayFragment);
            transaction.commit();
        }
    }

    /**
     * 右下方添加按钮监听
     */
    private void setupAddButtonLarge() {
        addLockerBtnLarge = findViewById(R.id.add_locker_btn_large);
        addLockerBtnLarge.setOnClickListener(addClickListener);
    }
    
    /**
     * Used when there are two or more keys. It hooks the add button and the set-frequently-used
     * button to the add-locker screen, swaps the scroll area for the list, and builds the list.
     */
    private void showEmptyLayout() {
        
        addLockerBtn = findViewById(R.id.add_locker_btn);
        addLockerBtn.setOnClickListener(addClickListener);
        setFrequentlyUsedBtn = findViewById(R.id.set_frequently_used_locker);
        setFrequentlyUsedBtn.setOnClickListener(addClickListener);
        lockerListArea.setVisibility(View.VISIBLE);
        zeroOrOneScroll.setVisibility(View.GONE);
        setupListLayout();
    }
    
    private void setupListLayout() {

        // A new adapter is made on each call, replacing the old one, and is filled with all
        // current keys.
        lockerAdapter = new LockerListAdapter(LockerListActivity.this);
        lockerListView.setAdapter(lockerAdapter);
        lockerAdapter.addKeys(KeyManager.getInstance().getKeys());
        // Invalid frequent ids are cleared before openDefaultLocker may write a new one, and
        // before the guide check below reads the stored id.
        clearInvalidFrequentLocker(); 
        openDefaultLocker();
        // The guide appears only when no frequently used locker is stored and the guide flag is
        // still false. The flag is set to true right away, so the guide appears at most once.
        if (StringUtils.isEmpty(PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", "")) && !PreferenceUtils.get("guard_to_setting_for_gesture",Boolean.valueOf(false))) {

            PreferenceUtils.put("guard_to_setting_for_gesture", Boolean.valueOf(true));
            guardLayout.setVisibility(View.VISIBLE);
            guardLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 拦截点击, 引导层下方的控件不响应
                }
            });
            findViewById(R.id.guard_i_know).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guardLayout.setVisibility(View.GONE);
                }
            });
            // Hides the guide before opening SystemSettingActivity, so it is no longer visible on
            // return.
            findViewById(R.id.guard_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guardLayout.setVisibility(View.GONE);
                    Intent intent;
                    intent = new Intent();
                    intent.setClass(LockerListActivity.this, SystemSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
        // 设置下拉刷新
        lockerListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshLockers("");
            }
        });
        ILoadingLayout proxy = lockerListView.getLoadingLayoutProxy();
        proxy.setTextTypeface(ActivityUtils.getTypeface(LockerListActivity.this));
        proxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
    
    }
    
    /**
     * 默认打开列表中为true的列表
     */
    private void openDefaultLocker() {
        // Picks the key whose default flag is "Y". With several such keys, the last one in the
        // list wins; a null flag counts as not default.
        List<Key> list = KeyManager.getInstance().getKeys();
        Key lockerInfo = null;
        for (Key key : list) {
            String defaultStr = key.getDefaultFlag();
            if ((defaultStr != null) && defaultStr.equals("Y")) {
                lockerInfo = key;
            }
        }
        if (lockerInfo != null) {
            frequentlyUsedLockerId = lockerInfo.getLockerId();
            // Its locker id becomes the stored frequently used locker on every call, but the jump
            // below happens only while the "frequently" preference is 0.
            PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER",
                    lockerInfo.getLockerId());
            // The preference is set to 1 before jumping, so only the first run closes any open
            // main screen of either kind and opens the default locker's screen.
            if (PreferenceUtils.get("frequently", 0) == 0) { 
                PreferenceUtils.put("frequently", 1);
                ActivityUtils.finishActivity(cn.lorbevio.locker.first.MainActivity.class);
                ActivityUtils.finishActivity(MainActivity.class);
                if (lockerInfo.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                    String lockerid = lockerInfo.getKeyId();
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", lockerid);
                    // The key id is passed in the bundle and also saved under PARAM_KEY_ID.
                    PreferenceUtils.put("PARAM_KEY_ID", lockerid);
                    ActivityUtils.startActivity(LockerListActivity.this, MainActivity.class, bundle);

                } else {
                    String lockerid = lockerInfo.getKeyId();
                    Bundle bundle = new Bundle();
                    bundle.putString("PARAM_KEY_ID", lockerid);
                    PreferenceUtils.put("PARAM_KEY_ID", lockerid);
                    ActivityUtils.startActivity(LockerListActivity.this, cn.lorbevio.locker.first.MainActivity.class, bundle);
                }
                // A full refresh of the list follows 200 ms later.
                postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        refreshLockers("");
                    }
                }, 200);
            }
        }
        
    }

    /**
     * Explains the denied permission. OK opens this app's details page in system settings and
     * finishes this activity. If starting that page throws, the applications settings screen is
     * opened instead, and the activity finishes as well.
     */
    private void showPermissionDialog() {
        dialog = new DialogBuilder(this)
                .title(R.string.hint)
                .content(R.string.dialog_context)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {

                        try {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 100);
                            finish();
                        } catch (Exception e) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                            finish();
                        }
                    }
                }).build();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_first_locker_list_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        // Every item returns true, and unknown items still go to the superclass. The settings item
        // also hides the guide overlay if it has been found.
        switch (item.getItemId()) {
        case R.id.app_setting:
            if (guardLayout != null) {
                guardLayout.setVisibility(View.GONE);
            }
            ActivityUtils.startActivity(LockerListActivity.this, SystemSettingActivity.class);
            break;
        default:
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * 搜索设备
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {  // 点击事件
        
        @Override
        public void onClick(View v) {

            // Only a click on the search box opens LockerSearchActivity.
            if (R.id.lock_search_edit == v.getId()) {
                Intent intent = new Intent(LockerListActivity.this, LockerSearchActivity.class);
                startActivity(intent);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When opened without an "extra" bundle or without PARAM_NORMAL_MODE, normalMode stays
        // false and this screen acts as the launch activity.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            // Set before super.onCreate, so any isLaunchActivity call made during the base class's
            // onCreate already sees it.
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_list);
        setTitle(getString(R.string.locker_list_title));
        new PageLoader(this).load(1);
        // Cleared on each creation, so autoOpenSingleLocker can redirect once for this instance.
        launcherRedirected = false;
        // Must come after setContentView, because it may call initViews, which looks up views.
        redirectToFrequentLocker();
    }

    
    @Override
    protected boolean isLaunchActivity() {
        // True unless the activity was started in normal mode; this gates autoOpenSingleLocker and
        // the double-back exit.
        return !normalMode;
    }

    @Override
    protected void onResume() {  
        super.onResume();
        // The adapter exists only once the list layout has been built; it is then refreshed on
        // every return to this screen.
        if (lockerAdapter != null) { 
            lockerAdapter.refresh();
        }

        // A KEY_UPDATE value of 1 requests a full refresh; it is reset to 0 so the next resume
        // doesn't refresh again.
        int hasUpdated = PreferenceUtils.get("LockerListActivity.KEY_UPDATE",
                0);
        if (hasUpdated == 1) { // 列表需要刷新
            refreshLockers("");
            PreferenceUtils.put("LockerListActivity.KEY_UPDATE",
                    0);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KEY_UPDATE_BROADCAST");
        // Registered here and unregistered in onPause, so each registration has a matching
        // unregistration.
        registerReceiver(keyUpdateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(keyUpdateReceiver);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In launch mode, back never closes this screen directly and goes through the two-press
        // exit instead; otherwise the normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isLaunchActivity()) {
            handleBackPress();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    private void handleBackPress() {
        // backPressed is static, so the flag is shared by every instance, including
        // LockerListActivityN. A second press within 2000 ms of the first goes to the home screen
        // and ends the process with System.exit. A later press finds the flag cleared by the
        // handler and shows the toast again.
        if (!backPressed) {
            backPressed = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                    .show();
            exitHandler.sendEmptyMessageDelayed(0, 2000); 
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            System.exit(0);
        }
    }

    /**
     * 如果只有一个锁，则自动打开，并不显示列表 
     */
    public void autoOpenSingleLocker() {
       
        // Redirects at most once per instance, because launcherRedirected blocks repeated calls
        // from refreshLayout.
        if (launcherRedirected) {
            return;
        }
        Key key = null;
        final int lockersCount = KeyManager.getInstance().getKeyCount();
        key = KeyManager.getInstance().getKey(0);
        // Needs exactly one key and launch mode; when normalMode is true, the single locker stays
        // on this screen instead.
        if (key != null && isLaunchActivity() && lockersCount == 1) {

            // The first MainActivity is set as launcher class here, and is replaced below for
            // non-F1 types.
            setLauncherClass(new ComponentName(this, cn.lorbevio.locker.first.MainActivity.class));
            launcherRedirected = true;
            int lockerType = key.getLockerType();
            // Unlike redirectToFrequentLocker, which tests for BLE, this branch tests for
            // LOCKER_TYPE_F1. F1 opens the first MainActivity, and every other type opens the
            // newble MainActivity.
            if (lockerType == Constants.LOCKER_TYPE_F1) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("PARAM_NORMAL_MODE", false);
                bundle.putString("PARAM_KEY_ID", key.getKeyId());
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                ActivityUtils.startActivity(this, cn.lorbevio.locker.first.MainActivity.class, bundle);
            } else {
                setLauncherClass(new ComponentName(this, MainActivity.class));
                Bundle bundle = new Bundle();
                bundle.putBoolean("PARAM_NORMAL_MODE", false);
                bundle.putString("PARAM_KEY_ID", key.getKeyId());
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                ActivityUtils.startActivity(this, MainActivity.class, bundle);
            }
            // Finishes this screen whichever main screen was started.
            finish();
        }
    }
}
