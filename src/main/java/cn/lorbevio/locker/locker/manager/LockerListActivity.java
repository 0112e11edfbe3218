/*
 * Shows the user's lock keys either as a single-lock card or as a pull-to-refresh list, and adds a
 * gateway tab when a gateway-type key or a gateway node exists. refreshLockers asks LockerManager
 * to reload the keys, then calls refreshUi, which rebuilds the screen from KeyManager's current
 * key list. After the first successful load (dataLoaded), refreshUi may open a lock screen by
 * itself: the only key when there is one, or the key flagged "Y" as default when there are
 * several. Preference flags carry state between screens and launches: KEY_UPDATE triggers a reload
 * on resume, PARAM_FREQUENTLY_USED_LOCKER holds the frequently used lock id, and CHECK_UPDATE
 * limits the update check to a single run.
 */
package cn.lorbevio.locker.locker.manager;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.KeyPermissionChecker;
import cn.lorbevio.locker.inputs.LockerHelper;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.first.MainActivity;
import cn.lorbevio.locker.first.locker.LockerListAdapter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.install.InstallLockerHintActivity;
import cn.lorbevio.locker.newble.gateway.GatewayListFragment;
import cn.lorbevio.locker.newble.gateway.NodeListBean;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.setting.SystemSetActivity;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LockerListActivity extends BaseActivity {

    /**
     * Request code for the coarse location request; handlePermissionResult reacts only to this
     * code.
     */
    private final static int REQUEST_SHOW_PERMISSION = 1;

    private PullToRefreshScrollView singleLockerRefreshView;
    private TextView deviceTitle;

    private View lockerListArea;
    private View oneLockerArea;
    private TextView oneLockerName;
    private ImageView oneLockerManagerIcon,oneLockerWifiIcon;
    private TextView oneLockerWifiText,lockerPowerText;
    private View oneLockerManagerText;
    private PullToRefreshListView lockerListView;

    private View addLockerButton;
    private View addLockerLargeButton;
    private View frequentlyUsedButton;
    private View categoryLayout,catLockerList,catGatewayList;
    private View gatewayListArea;
    private View tabIndicator;
    private TextView lockerTitleText,gatewayTitleText,lockSearchEdit;

    private Fragment gatewayFragment;

    /**
     * Set once a lock screen has been opened automatically, so autoOpenDefaultKey and
     * autoLaunchSingleKey open at most one lock per activity instance.
     */
    private boolean autoLaunched = false;
    /**
     * False until the first successful refreshLockers. refreshUi auto-opens keys and checks for
     * updates only once this is true, so the screen never acts on the locally held key list before
     * the server has answered.
     */
    private boolean dataLoaded = false;
    /**
     * Set by consumeFrequentlyUpdate when another screen has flagged a change. It lets
     * setupLockerList auto-open the default key even when this is not the launch activity, and
     * autoOpenDefaultKey clears it again after opening.
     */
    private boolean keyUpdated = false;
    /**
     * True only when the activity is started with an extra bundle whose PARAM_NORMAL_MODE is true;
     * otherwise the activity counts as the launch screen.
     */
    private boolean normalMode = false;
    private LockerListAdapter lockerAdapter;
    /**
     * Static, so the double-back-to-exit state is shared by every instance; exitHandler resets it
     * 2000 ms after the first back press.
     */
    private static boolean exitHintShown;
    MaterialDialog hintDialog;
    LockerHelper lockerManager;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    /**
     * Controls auto-open, back-key exit handling and default-key opening. It is true unless the
     * activity was started with the normal-mode flag.
     */
    @Override
    protected boolean isLaunchActivity() {
        return !normalMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so normalMode, and with it isLaunchActivity, is already set
        // if the base onCreate asks for it.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_list);
        autoLaunched = false;
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_first_locker_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.app_setting) {
            ActivityUtils.startActivity(this, SystemSetActivity.class);
            return true;
        }
        // Every item is reported as handled, whatever the base class returns.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter exists only after the list layout has been set up for two or more keys.
        if (lockerAdapter != null) {
            lockerAdapter.refresh();
        }
        // confirmOutLock and addFrequentlyUsedLocker set KEY_UPDATE to 1. It is consumed here, so
        // the keys reload once when the user returns, and then it is reset to 0.
        if (PreferenceUtils.getInt("LockerListActivity.KEY_UPDATE", 0) == 1) {
            consumeFrequentlyUpdate();
            refreshLockers("");
            PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 0);
        }
        // Registered on every resume and unregistered in onPause. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction("KEY_UPDATE_BROADCAST");
        registerReceiver(keyUpdateReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(keyUpdateReceiver);
    }

    private void initViews() {
        singleLockerRefreshView = (PullToRefreshScrollView) findViewById(R.id.zero_or_one_area);
        // fillViewport stretches the single-lock content to the full height of the scroll area
        // even when the content is shorter.
        singleLockerRefreshView.getRefreshableView().setFillViewport(true);
        ILoadingLayout proxy = singleLockerRefreshView.getLoadingLayoutProxy();
        proxy.setTextTypeface(ActivityUtils.getTypeface(this));
        proxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));

        deviceTitle = (TextView) findViewById(R.id.device_title);

        oneLockerArea = findViewById(R.id.one_locker_area);
        oneLockerName = (TextView) findViewById(R.id.one_locker_name);
        oneLockerManagerIcon = (ImageView) findViewById(R.id.one_locker_manager_icon);
        oneLockerManagerText = findViewById(R.id.one_locker_manager_text);
        oneLockerWifiIcon = (ImageView) findViewById(R.id.one_locker_wifi_icon);
        oneLockerWifiText = (TextView) findViewById(R.id.one_locker_wifi_text);
        lockerPowerText	 = (TextView) findViewById(R.id.locker_manager_power_text);

        lockerListArea = findViewById(R.id.locker_list_area);
        lockerListView = (PullToRefreshListView) findViewById(R.id.locker_list);

        categoryLayout=findViewById(R.id.category_layout);
        catLockerList = findViewById(R.id.cat_locker_list);
        catGatewayList = findViewById(R.id.cat_gateway_list);
        gatewayListArea = findViewById(R.id.gateway_list_area);
        tabIndicator = findViewById(R.id.tab_indicator);
        lockerTitleText = (TextView) findViewById(R.id.locker_title_text);
        lockSearchEdit = (TextView) findViewById(R.id.lock_search_edit);
        lockSearchEdit.setOnClickListener(searchClickListener);
        gatewayTitleText = (TextView) findViewById(R.id.gateway_title_text);

        // The indicator width depends on the laid-out tab width, so it is set on the first layout
        // pass that reports a non-zero width. For example, a 200 px tab with a 16 px title padding
        // gives a 168 px indicator. The listener then removes itself, so later layouts do not
        // resize the indicator.
        catLockerList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = catLockerList.getWidth();
                        if (width > 0) {
                            lockerTabX = (int) catLockerList.getX();
                            ViewGroup.LayoutParams layoutParams = tabIndicator.getLayoutParams();
                            layoutParams.width = width - getResources().getDimensionPixelOffset(R.dimen.locker_list_title_padding) * 2;
                            tabIndicator.setLayoutParams(layoutParams);
                            tabIndicator.setVisibility(View.VISIBLE);
                            catLockerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );
        // Records the gateway tab position once that tab is laid out right of zero; until then
        // gatewayTabX stays 0.
        catGatewayList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int x = (int) catGatewayList.getX();
                        if (x > 0) {
                            gatewayTabX = x;
                            catGatewayList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );

        View.OnClickListener listener = tabClickListener;

        catLockerList.setOnClickListener(listener);
        catGatewayList.setOnClickListener(listener);

        lockerManager = LockerHelper.getInstance(this);

        // Builds the screen from the locally held keys first, then starts a server reload and the
        // gateway node query; both callbacks update the same views later.
        refreshUi();
        refreshLockers("");
        loadGatewayNodes();

        // Asks for coarse location only when it is not granted yet; the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(LockerListActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_SHOW_PERMISSION);
        }
    }

    /**
     * Starts at 0, which matches neither tab id, so the first tap always goes ahead.
     */
    private int selectedTabId;
    private int gatewayTabX,lockerTabX;
    /**
     * Switches between the lock list and the gateway list and slides the indicator under the
     * chosen title. A tap on the tab that is already selected does nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Map map = new HashMap();
            if (selectedTabId == v.getId()) {
                return;
            }
            // fromX falls back to the indicator's own x while no tab has been selected yet. For
            // example, a first tap on the gateway tab animates from tabIndicator.getX() to
            // gatewayTabX.
            int fromX = (int) tabIndicator.getX();
            switch (selectedTabId) {
                case R.id.cat_locker_list:
                    fromX = lockerTabX;
                    break;
                case R.id.cat_gateway_list:
                    fromX = gatewayTabX;
                    break;
            }
            selectedTabId = v.getId();
            int toX = (int) tabIndicator.getX();
            int toY = 0;
            switch (selectedTabId) {
                case R.id.cat_locker_list://显示门锁列表
                    // Only the gateway area's visibility and the two title colours change here;
                    // the lock list views keep their state.
                    gatewayListArea.setVisibility(View.GONE);
                    lockerTitleText.setTextColor(getResources().getColor(R.color.text_black));
                    gatewayTitleText.setTextColor(getResources().getColor(R.color.text_grey));
                    toX = lockerTabX;
                    break;
                case R.id.cat_gateway_list://显示网关列表
                    gatewayListArea.setVisibility(View.VISIBLE);
                    lockerTitleText.setTextColor(getResources().getColor(R.color.text_grey));
                    gatewayTitleText.setTextColor(getResources().getColor(R.color.text_black));
                    toX = gatewayTabX;
                    break;
            }
            // TranslateAnimation moves by offsets from the view's laid-out position. fillAfter
            // keeps the indicator at toX after the 300 ms slide, because the view's real position
            // never changes.
            TranslateAnimation animation = new TranslateAnimation(fromX, toX, toY, toY);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setDuration(300);
            tabIndicator.startAnimation(animation);
        }
    };

    /**
     * Moves the one-shot FREQUENTLY.KEY_UPDATE preference flag into keyUpdated and resets the
     * preference, so each flag is acted on once.
     */
    private void consumeFrequentlyUpdate() {
        if (PreferenceUtils.getInt("FREQUENTLY.KEY_UPDATE", 0) == 1) {
            keyUpdated = true;
            PreferenceUtils.putInt("FREQUENTLY.KEY_UPDATE", 0);
        }
    }

    private boolean hasKeyTypeGateway,hasGatewayNodes;
    /**
     * Returns true as soon as any key has the BLE or F0 locker type; such a key makes the gateway
     * tab appear through updateTitle.
     */
    private boolean hasGatewayKey() {
        for (Key key : KeyManager.getInstance().getKeys()) {
            if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                return true;
            } else if (key.getLockerType() == Constants.LOCKER_TYPE_F0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both add buttons open the install hint screen; the frequently used button logs an analytics
     * event, then opens the frequently used lock settings.
     */
    View.OnClickListener addLockerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_locker_btn_large:
                case R.id.add_locker_btn:
                    ActivityUtils.startActivity(LockerListActivity.this, InstallLockerHintActivity.class);
                    break;
                case R.id.set_frequently_used_locker:
                    StatisticUtil.onEvent(AnalyticsEvents.FREQUENTLY_USED_LOCKER_SETTING, null);
                    ActivityUtils.startActivity(LockerListActivity.this, FrequentlyUsedLockerSettingActivity.class);
                    break;
            }
        }
    };

    private BroadcastReceiver keyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to KEY_UPDATE_BROADCAST, then reloads the keys 250 ms later on the
            // activity's handler.
            if (intent == null || !"KEY_UPDATE_BROADCAST".equals(intent.getAction())) {
                return;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLockers("");
                }
            }, 250);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only on the launch screen. super is skipped there, so the default
        // back handling does not close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && isLaunchActivity()) {
            handleBackPressed();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void handleBackPressed() {
        // The first press shows a toast and arms a 2000 ms reset. A second press within that
        // window sends the user to the home screen and ends the process with System.exit(0).
        if (!exitHintShown) {
            exitHintShown = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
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
     * Any message to this handler clears exitHintShown; handleBackPressed posts one 2000 ms after
     * the first press.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            exitHintShown = false;
        }
    };

    /**
     * Clears the saved frequently used lock id when it matches no key's locker id; a missing or
     * empty saved id is left as it is.
     */
    private void clearStaleFrequentlyUsed() {
        String lockId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", null);
        if (StringUtils.isEmpty(lockId)) {
            return;
        }
        boolean lockIdExists = false;

        for (Key key : KeyManager.getInstance().getKeys()) {
            if (lockId.equals(key.getLockerId())) {
                lockIdExists = true;
            }
        }
        if (!lockIdExists) {
            PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
        }
    }

    private void refreshUi() {
        // Rebuilds the whole screen from KeyManager and runs after every successful reload, so it
        // must handle repeated calls; the listeners and the list adapter are set again on each
        // pass.
        int keyCount = KeyManager.getInstance().getKeyCount();
        // The search entry appears only when there are 10 or more keys.
        if (keyCount >= 10) {
            lockSearchEdit.setVisibility(View.VISIBLE);
        } else {
            lockSearchEdit.setVisibility(View.GONE);
        }
        hasKeyTypeGateway = hasGatewayKey();
        updateTitle();
        // With 0 or 1 key the pull-to-refresh single-lock area is used; with 2 or more the screen
        // switches to the list.
        if (keyCount <= 1) {
            lockerListArea.setVisibility(View.GONE);
            singleLockerRefreshView.setVisibility(View.VISIBLE);
            clearStaleFrequentlyUsed();

            singleLockerRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    refreshLockers("");
                }
            });

            if (keyCount > 0) {
                // keyCount is 1 here, so index 0 is the only key.
                final Key k = KeyManager.getInstance().getKey(0);
                oneLockerArea.setVisibility(View.VISIBLE);
                if (k != null) {
                    // Auto-open waits for server data and for the key to pass
                    // KeyPermissionChecker; a key that fails the check is only shown, not opened.
                    if (dataLoaded && KeyPermissionChecker.hasPermission(k)) {
                        autoLaunchSingleKey();
                    }
                    // BLE locks use a node signal icon built from getLockerUserId and the node
                    // RSSI, and other types use the wifi icon. In both branches "00" shows online
                    // in grey and "01" shows offline in red; any other value leaves the previous
                    // text.
                    if (k.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        oneLockerWifiIcon.setImageResource(LockerManager.getNodeSignalIcon(k.getLockerUserId(), k.getRssi_node_rcv()));
                        if ("00".equals(k.getLockerUserId())) {
                            oneLockerWifiText.setText("在线");
                            oneLockerWifiText.setTextColor(oneLockerWifiText.getResources().getColor(R.color.text_grey));
                        } else if ("01".equals(k.getLockerUserId())) {
                            oneLockerWifiText.setText("离线");
                            oneLockerWifiText.setTextColor(oneLockerWifiText.getResources().getColor(R.color.red));
                        }
                    } else {
                        oneLockerWifiIcon.setImageResource(LockerManager.getWifiIcon(k.getLockerUserId()));
                        if ("00".equals(k.getLockerUserId())) {
                            oneLockerWifiText.setText("在线");
                            oneLockerWifiText.setTextColor(oneLockerWifiText.getResources().getColor(R.color.text_grey));
                        } else if ("01".equals(k.getLockerUserId())) {
                            oneLockerWifiText.setText("离线");
                            oneLockerWifiText.setTextColor(oneLockerWifiText.getResources().getColor(R.color.red));
                        }
                    }
                    // Power is shown as a percentage, so 80 becomes "80%", and LockerManager picks
                    // the icon from the same value. The owner label is shown only for TYPE_OWNER
                    // keys.
                    lockerPowerText.setText(""+k.getLockerPower()+"%");
                    oneLockerManagerIcon.setImageResource(LockerManager.getPowerIcon(k.getLockerPower()));
                    oneLockerName.setText(LockerManager.getLockerName(k));
                    oneLockerManagerText.setVisibility(k.getType() == Key.TYPE_OWNER ? View.VISIBLE : View.GONE);

                    // A tap opens the lock with defaultKey true, which passes normal mode and does
                    // not save PARAM_KEY_ID. Without permission it shows the time hint dialog
                    // instead.
                    oneLockerArea.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onNoMoreClick(View v) {
                            if (KeyPermissionChecker.hasPermission(k)) {
                                openKeyLocker(k, true);
                            } else {
                                showTimeHint();
                            }
                        }
                    });
                    // A long press offers to leave the lock only when the key lacks permission,
                    // and it always consumes the event.
                    oneLockerArea.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!KeyPermissionChecker.hasPermission(k)) {
                                confirmOutLock(k);
                            }
                            return true;
                        }
                    });
                }
            } else {
                oneLockerArea.setVisibility(View.GONE);
            }
        } else {
            showLockerList();
        }

        // Bound on every pass, since the large add button is looked up again each time.
        bindLargeAddButton();

        // Runs the update check at most once across launches, because CHECK_UPDATE stays true
        // after the first successful load.
        if (dataLoaded && !PreferenceUtils.getBoolean("CHECK_UPDATE", false)) {
            PreferenceUtils.putBoolean("CHECK_UPDATE", true);
            checkAppUpdate();
        }
    }

    private void updateTitle() {
        // A gateway-type key or at least one gateway node shows the tab bar and the device title.
        // loadGatewayNodes fills hasGatewayNodes asynchronously and calls this method again when
        // nodes arrive.
        if (hasKeyTypeGateway || hasGatewayNodes) {
            categoryLayout.setVisibility(View.VISIBLE);
            showGatewayFragment();
            deviceTitle.setText(R.string.device_list_title);
        } else {
            categoryLayout.setVisibility(View.GONE);
            deviceTitle.setText(R.string.locker_list_title);
        }
    }

    private void showGatewayFragment() {
        // The fragment is created and committed once per activity instance; later calls keep the
        // existing one.
        if (gatewayFragment == null) {
            gatewayFragment = new GatewayListFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment, gatewayFragment);
            ft.commit();
        }
    }

    private void bindLargeAddButton() {
        addLockerLargeButton = findViewById(R.id.add_locker_btn_large);
        addLockerLargeButton.setOnClickListener(addLockerClickListener);
    }

    /**
     * Binds the buttons that exist only in the list layout, then swaps the single-lock area for
     * the list.
     */
    private void showLockerList() {
        addLockerButton = findViewById(R.id.add_locker_btn);
        addLockerButton.setOnClickListener(addLockerClickListener);

        frequentlyUsedButton = findViewById(R.id.set_frequently_used_locker);
        frequentlyUsedButton.setOnClickListener(addLockerClickListener);

        lockerListArea.setVisibility(View.VISIBLE);
        singleLockerRefreshView.setVisibility(View.GONE);

        setupLockerList();
    }

    private void setupLockerList() {
        // Each refreshUi pass with two or more keys creates a new adapter and fills it with the
        // full key list from KeyManager.
        lockerAdapter = new LockerListAdapter(this);
        lockerListView.setMode(PullToRefreshBase.Mode.BOTH);
        lockerListView.setAdapter(lockerAdapter);

        lockerAdapter.addKeys(KeyManager.getInstance().getKeys());

        // The default key is auto-opened on the launch screen, or after another screen flagged a
        // key update, and only once server data has arrived.
        if (isLaunchActivity() || keyUpdated) {
            if (dataLoaded) {
                clearStaleFrequentlyUsed();
                autoOpenDefaultKey();
            }
        }

        lockerListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshLockers("");
            }
        });
        ILoadingLayout loadingProxy = lockerListView.getLoadingLayoutProxy();
        loadingProxy.setTextTypeface(ActivityUtils.getTypeface(this));
        loadingProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
    }

    /**
     * When several keys carry the "Y" default flag, the loop keeps the last one.
     */
    private void autoOpenDefaultKey() {
        if (autoLaunched) {
            return;
        }
        Key defaultKey = null;
        for (Key k : KeyManager.getInstance().getKeys()) {
            String defaultFlag = k.getDefaultFlag();
            if (defaultFlag != null && defaultFlag.equals("Y")) {
                defaultKey = k;
            }
        }
        if (defaultKey == null) {
            return;
        }
        // With permission, the key is remembered as frequently used, any open lock screens of the
        // three main types are closed, the key is opened, and this list closes 200 ms later.
        // Without permission, the lock id is sent to the server as frequently used instead.
        if (KeyPermissionChecker.hasPermission(defaultKey)) {
            PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", defaultKey.getLockerId());
            ActivityUtils.finishActivity(MainActivity.class);
            ActivityUtils.finishActivity(cn.lorbevio.locker.newble.MainActivity.class);
            ActivityUtils.finishActivity(cn.lorbevio.locker.f1s.homepage.F1sMainActivity.class);
            openKeyLocker(defaultKey, false);
            // keyUpdated is cleared, so a flag from another screen triggers only one auto-open.
            autoLaunched = true;
            keyUpdated = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityUtils.finishActivity(LockerListActivity.class);
                }
            }, 200);
        } else {
            addFrequentlyUsedLocker(defaultKey.getLockerId());
        }
    }

    /**
     * defaultKey is passed on as PARAM_NORMAL_MODE; when it is false, the key id is also stored in
     * the PARAM_KEY_ID preference.
     */
    private void openKeyLocker(Key key, boolean defaultKey) {
        if (key == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("PARAM_KEY_ID", key.getKeyId());
        data.putBoolean("PARAM_NORMAL_MODE", defaultKey);
        if (!defaultKey) {
            PreferenceUtils.putString("PARAM_KEY_ID", key.getKeyId());
        }
        Class dest;
        short type = key.getLockerType();
        // F2, F1 and F1S locks each have their own screen; every other locker type, BLE included,
        // goes to the newble main screen.
        if (type == Constants.LOCKER_TYPE_F2) {
            dest = F2MainActivity.class;
        } else if (type == Constants.LOCKER_TYPE_F1) {
            dest = MainActivity.class;
        } else if (type == Constants.LOCKER_TYPE_F1S) {
            dest = F1sMainActivity.class;
        } else {
            dest = cn.lorbevio.locker.newble.MainActivity.class;
        }
        ActivityUtils.startActivity(this, dest, data);
    }

    /**
     * Shown when location is denied; confirming the dialog closes this activity.
     */
    private void showPermissionDialog() {
        hintDialog = new DialogBuilder(this)
                .setTitle(R.string.hint)
                .setContent(R.string.dialog_context)
                .setPositiveText(R.string.ok)
                .setOnPositiveListener(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        finish();
                    }
                })
                .build();
        hintDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOW_PERMISSION: {
                // An empty result array means the request was cancelled, so nothing is done.
                if (grantResults.length == 0) {
                    return;
                }
                // Even after a grant the permission is checked again, and requested again if it is
                // still not granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(LockerListActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_SHOW_PERMISSION);
                        return;
                    }
                } else {
                    showPermissionDialog();
                }
                return;
            }
        }
    }

    private void loadGatewayNodes() {
        // Reset before each query; it turns true only on a success response with at least one row,
        // and updateTitle is called only in that case.
        hasGatewayNodes = false;
        String url = ApiUrls.GATEWAY_NODE_LIST;
        RequestParams params = new RequestParams(url);
        // Only the first page of 10 nodes is fetched, since a non-empty page is enough to show the
        // gateway tab.
        params.addBodyParameter("current_page", "1");
        params.addBodyParameter("page_size", "10");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String e) {
            }

            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                // The requests in this class treat "HH0000", compared case-insensitively, as their
                // success code.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    JSONObject data = response.getJson();
                    if (data != null) {
                        NodeListBean bean = JSON.parseObject(data.getString("data"), NodeListBean.class);
                        if (bean != null && bean.getRows() != null && bean.getRows().size() > 0) {
                            hasGatewayNodes = true;
                            updateTitle();
                            return;
                        }
                    }
                } else {
                    LogUtils.d("GLF error msg = " + response.getMessage());
                    return;
                }
            }
        });
    }

    /**
     * Opens the only key and finishes this list, but only on the launch screen and only once per
     * instance.
     */
    public void autoLaunchSingleKey() {
        if (autoLaunched) {
            return;
        }
        int keyCount = KeyManager.getInstance().getKeyCount();
        Key key = KeyManager.getInstance().getKey(0);
        if (keyCount == 1 && key != null && isLaunchActivity()) {
            openKeyLocker(key, false);
            autoLaunched = true;
            finish();
        }
    }

    public void confirmOutLock(final Key key) {
        DialogBuilder2 db = new DialogBuilder2(this);
        db.setTitle(R.string.out_lock);
        db.setHint(getString(R.string.out_lock_hint));
        db.setPositiveText(R.string.confirm);
        db.setNegativeText(R.string.cancel);
        db.setOnClickListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction action) {
                // The flag is set before the request, so the keys reload on the next resume even
                // if the user leaves before the answer arrives.
                PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
                String url = ApiUrls.OUT_LOCK;
                RequestParams params = new RequestParams(url);
                params.addBodyParameter("lock_id", key.getLockerId());
                HttpClient.request(params, new HttpCallback() {
                    @Override
                    public void onFinished(String e) {
                        showToast(R.string.network_exception);
                    }

                    @Override
                    public void onSuccess(String result) {
                        ApiResponse response = new ApiResponse(result);
                        if ("HH0000".equalsIgnoreCase(response.getCode())) {
                            // On success the keys reload at once; the KEY_UPDATE flag set above
                            // also causes a reload on the next resume.
                            refreshLockers("");
                        } else {
                            showToast(response.getMessage());
                            return;
                        }
                    }
                });
                return true;
            }
        });
        db.show();
    }

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs the search event, then opens the search screen.
            StatisticUtil.onEvent(AnalyticsEvents.LOCKER_SEARCH, null);
            ActivityUtils.startActivity(LockerListActivity.this, LockerSearchActivity.class);
        }
    };

    /**
     * targetLocker is passed on to LockerManager.refreshKeys; every call in this class passes an
     * empty string.
     */
    public void refreshLockers(final String targetLocker) {
        // The spinner is shown on the view that matches the current key count. Both views are
        // completed in the callbacks, because the reload can change the count and with it the
        // visible view.
        if (KeyManager.getInstance().getKeyCount() <= 1) {
            singleLockerRefreshView.setRefreshing(true);
        } else {
            lockerListView.setRefreshing(true);
        }
        LockerManager.refreshKeys(targetLocker, new LockerManager.KeyListCallback() {
            @Override
            public void onFailure(String errorCode) {
                singleLockerRefreshView.onRefreshComplete();
                lockerListView.onRefreshComplete();
                showToast(R.string.network_exception);
            }

            @Override
            public void onSuccess(ArrayList<Key> keyList) {
                dataLoaded = true;
                // Stores the time of the last successful reload in milliseconds.
                PreferenceUtils.putLong("LockerListActivity.LAST_REFRESH_TIMESTAMP", System.currentTimeMillis());
                singleLockerRefreshView.onRefreshComplete();
                lockerListView.onRefreshComplete();
                refreshUi();
            }
        });
    }

    public void showTimeHint() {
        DialogBuilder2 db = new DialogBuilder2(this);
        db.setContent(getString(R.string.locker_list_dialog_time_context));
        db.setHint(getString(R.string.locker_list_dialog_time_hint));
        db.setPositiveText(R.string.wifi_my_know);
        db.setOnClickListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction action) {
                dialog.dismiss();
                return true;
            }
        });
        db.show();
    }

    /**
     * Runs 100 ms later on the activity's handler.
     */
    private void checkAppUpdate() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                lockerManager.checkUpdate(1);
            }
        }, 100);
    }

    public void addFrequentlyUsedLocker(String lockerId) {
        // The saved frequently used id is cleared before the request, so it stays cleared even if
        // the request fails.
        PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
        String url = ApiUrls.SET_FREQUENTLY_USED_LOCKER;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockerId);
        params.addBodyParameter("op_type", "1");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String e) {
                showToast("添加失败，请检查网络是否畅通");
            }

            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
                    // Sets KEY_UPDATE, so the keys reload on the next onResume and pick up the
                    // server's change.
                    PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
                } else {
                    showToast(response.getMessage());
                }
            }
        });
    }
}
