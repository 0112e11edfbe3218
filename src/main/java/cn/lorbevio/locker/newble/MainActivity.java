/*
 * Hosts one lock's screen as three bottom tabs (home, members and settings), each backed by a
 * fragment that is created on first use, cached by tab index and given the lock id as an argument.
 * onCreate reads the lock id and mode from the launching intent. Only when a matching key exists
 * does initViews wire the tabs, measure their positions for the sliding indicator and show the
 * first tab. A first-run guide steps through five overlay hints in a fixed order. The activity
 * binds to the BLE service in onResume, resets it once connected and releases it in onDestroy, and
 * it forwards activity and permission results to whichever fragment is on screen.
 */
package cn.lorbevio.locker.newble;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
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
import cn.lorbevio.locker.inputs.LockerHelper;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.newble.locker.LockerHomeFragment;
import cn.lorbevio.locker.newble.locker.member.LockerManagerFragment;
import cn.lorbevio.locker.newble.locker.setting.LockerRemoveHintActivity;
import cn.lorbevio.locker.newble.locker.setting.LockerSettingFragment;
import cn.lorbevio.locker.setting.SystemSettingActivity;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

    /**
     * Lock id from the "extra" bundle of the launching intent; it is passed to every new fragment
     * as PARAM_KEY_ID and to the removal screen.
     */
    private String lockerId;
    /**
     * Looked up from lockerId in onCreate; while it is null the views are never initialised, so
     * the tab fields stay null.
     */
    private Key key;
    private View tabIndicator;
    private View homeTab;
    private View memberTab;
    private View settingTab;
    private View guideLayout;
    /**
     * Left edges of the three tabs in pixels, captured once by layout listeners and used as the
     * start and end offsets of the indicator animation.
     */
    private int homeTabX;
    private int memberTabX;
    private int settingTabX;
    private View customPwdGuide;
    private View memberManagerGuide;
    private View periodPwdGuide;
    private View unlockHistoryGuide;
    private View notiHistoryGuide;
    /**
     * Read from the intent in onCreate; when false the activity reports itself as the launch
     * screen and inflates the options menu.
     */
    private boolean normalMode = false;


    /**
     * 底部导航选中监听事件
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // selectedTabId starts at 0 and selectTab(0) in initViews does not change it, so the
            // first tap on any tab, even home, passes this check.
            if (selectedTabId == v.getId()) {
                return;
            }
            // Fallback for when selectedTabId matches no tab, as on the first tap: the indicator's
            // own X is used as the start.
            int startX = (int) tabIndicator.getX();
            switch (selectedTabId) {
                case R.id.locker_home:
                    startX = homeTabX;
                    break;
                case R.id.locker_member_manager:
                    startX = memberTabX;
                    break;
                case R.id.locker_setting:
                    startX = settingTabX;
                    break;
            }
            selectedTabId = v.getId();
            // Example: going from home (homeTabX 0) to settings (settingTabX 720) animates the
            // indicator from offset 0 to 720. Fill-after keeps it drawn at 720 while its layout
            // position is unchanged, which is why the next slide starts from the previous tab's
            // cached X rather than from getX.
            int endX = (int) tabIndicator.getX();
            switch (selectedTabId) {
                case R.id.locker_home:
                    selectTab(0);
                    endX = homeTabX;
                    break;
                case R.id.locker_member_manager:
                    selectTab(1);
                    endX = memberTabX;
                    break;
                case R.id.locker_setting:
                    selectTab(2);
                    endX = settingTabX;
                    break;
            }
            // Both Y deltas are 0, so the slide is horizontal only.
            TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, 0, 0);
            translateAnimation.setFillAfter(true);
            translateAnimation.setFillEnabled(true);
            translateAnimation.setDuration(300);
            tabIndicator.startAnimation(translateAnimation);
        }
    };

    /**
     * Resource id of the tab last tapped; it is 0 until the first tap.
     */
    private int selectedTabId;

    Bundle extras = new Bundle();

    /**
     * Index of the fragment on screen; -1 means none, so the first selectTab always commits, and
     * until then fragmentCache.get(currentPage) returns null in the forwarding methods.
     */
    private int currentPage = -1;

    /**
     * fragment类集合
     */
    Class<? extends BaseFragment>[] fragmentClasses = new Class[]{
            LockerHomeFragment.class,
            LockerManagerFragment.class,
            LockerSettingFragment.class,
    };

    /**
     * fragment缓存集合
     */
    HashMap<Integer, BaseFragment> fragmentCache = new HashMap<Integer, BaseFragment>();

    /**
     * 根据不同tab展示不同fragment
     */
    private void selectTab(int index) {
        // Re-selecting the current index, or any index outside 0..2, skips the transaction but
        // still refreshes the tab highlight below.
        boolean changePage = index != currentPage;
        if (changePage && index < fragmentClasses.length && index >= 0) {
            // A cached fragment is reused with the arguments it was first given; only a newly
            // created one gets a fresh bundle holding lockerId.
            BaseFragment fragment = fragmentCache.get(index);
            if (fragment == null) {
                try {
                    fragment = fragmentClasses[index].newInstance();
                    Bundle args = new Bundle();
                    args.putString("PARAM_KEY_ID", lockerId);
                    fragment.setArguments(args);
                    // 执行fragment切换
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (fragment != null) {
                        currentPage = index;
                        // Replace whatever is in the fragment view with this fragment
                        transaction.replace(R.id.fragment, fragment);
                        fragmentCache.put(index, fragment);
                    }
                    transaction.commit();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                // 执行fragment切换
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                currentPage = index;
                // Replace whatever is in the fragment view with this fragment
                transaction.replace(R.id.fragment, fragment);
                fragmentCache.put(index, fragment);
                transaction.commit();
            }
        }
        // All three tabs are cleared first so that exactly one ends up highlighted; an index
        // outside 0..2 leaves none selected.
        homeTab.setSelected(false);
        memberTab.setSelected(false);
        settingTab.setSelected(false);
        // Called on every selection so that the options menu is rebuilt for the page now shown.
        invalidateOptionsMenu();
        View tab = null;
        switch (index) {
            case 0:
                tab = homeTab;
                break;
            case 1:
                tab = memberTab;
                break;
            case 2:
                tab = settingTab;
                break;
        }
        if (tab == null) {
            return;
        }
        tab.setSelected(true);
    }

    private void initViews() {
        tabIndicator = findViewById(R.id.tab_indicator);

        homeTab = findViewById(R.id.locker_home);
        homeTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The width is 0 before the first layout pass, so the listener waits for a
                // measured width before it sizes the indicator and removes itself.
                int width = homeTab.getWidth();
                if (width > 0) {
                    // homeTabX is accepted even when it is 0, because only the width is checked
                    // here; the other two tabs instead wait for an X above 0.
                    homeTabX = (int) homeTab.getX();
                    ViewGroup.LayoutParams layoutParams = tabIndicator.getLayoutParams();
                    // The indicator is the home tab's width minus the padding on both sides; for
                    // example, a 360 px tab with 24 px padding gives a 312 px indicator.
                    layoutParams.width = width - getResources().getDimensionPixelOffset(R.dimen.indicator_horizontal_padding) * 2;
                    tabIndicator.setLayoutParams(layoutParams);
                    // The indicator stays hidden until it has its final width.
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
                // The listener stays registered until the tab's X is above 0.
                int x = (int) memberTab.getX();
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
                    settingTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        settingTab.setOnClickListener(tabClickListener);
        // Shows the home fragment before the guide check; selectedTabId is left unset here.
        selectTab(0);

        guideLayout = findViewById(R.id.new_ble_guard_layout);
        // The flag is written as soon as the guide is first shown, so it appears on one launch
        // only, even if the user leaves before the last hint.
        boolean isShowed = PreferenceUtils.getBoolean("guard_function_new_ble", Boolean.FALSE);
        if (!isShowed) {
            PreferenceUtils.put("guard_function_new_ble", Boolean.TRUE);
            guideLayout.setVisibility(View.VISIBLE);
            initGuideViews();
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    private void initGuideViews() {
        findViewById(R.id.guard_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.GONE);
            }
        });
        customPwdGuide = findViewById(R.id.guard_new_ble_custom_pwd);
        memberManagerGuide = findViewById(R.id.guard_new_ble_member_manager);
        periodPwdGuide = findViewById(R.id.guard_new_ble_period_pwd);
        unlockHistoryGuide = findViewById(R.id.guard_new_ble_unlock_history);
        notiHistoryGuide = findViewById(R.id.guard_new_ble_noti_history);
        // Hints advance in this order: period password, unlock history, custom password, member
        // manager, notification history. Tapping the last hint or the close button hides the whole
        // guide.
        periodPwdGuide.setVisibility(View.VISIBLE);
        periodPwdGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                periodPwdGuide.setVisibility(View.GONE);
                unlockHistoryGuide.setVisibility(View.VISIBLE);
            }
        });
        unlockHistoryGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockHistoryGuide.setVisibility(View.GONE);
                customPwdGuide.setVisibility(View.VISIBLE);
            }
        });
        customPwdGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customPwdGuide.setVisibility(View.GONE);
                memberManagerGuide.setVisibility(View.VISIBLE);
            }
        });
        memberManagerGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memberManagerGuide.setVisibility(View.GONE);
                notiHistoryGuide.setVisibility(View.VISIBLE);
            }
        });
        notiHistoryGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.GONE);
            }
        });
    }

    public boolean isNormalMode() {
        return normalMode;
    }

    public BleService getBleService() {
        return bleService;
    }

    @Override
    protected boolean isLaunchActivity() {
        // The base class is told this is the launch screen only when the activity was not started
        // in normal mode.
        return !normalMode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the removal screen started from the options menu; every other code is
        // passed to the fragment on screen.
        if (requestCode != 1) {
            BaseFragment fragment = fragmentCache.get(currentPage);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == RESULT_OK) {
            PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so lockerId and normalMode are already set when the base
        // class's onCreate runs.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_KEY_ID");
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newble_main);
        if (!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().getKeyById(lockerId);
        }
        // Without a key for lockerId the layout is shown, but no tab, fragment or guide is set up.
        if (key != null) {
            initViews();
        }
        // Runs whether or not a key was found.
        LockerHelper.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In normal mode no menu is inflated, so the list, settings and removal items are not
        // offered.
        if (!normalMode) {
            getMenuInflater().inflate(R.menu.activity_first_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connect callback is cleared before the reset, so the service keeps no callback
        // pointing at this destroyed activity.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // The flag is cleared before unbinding, so this block runs at most once per bind request.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (guideLayout != null) {
            guideLayout.setVisibility(View.GONE);
        }
        switch (item.getItemId()) {
            case R.id.locker_list:
                // extras is one Bundle shared by every menu action, so keys put by an earlier
                // selection, such as PARAM_KEY_ID, are sent with later launches too.
                extras.putBoolean("PARAM_NORMAL_MODE", true);
                ActivityUtils.startActivity(this, LockerListActivity.class, extras);
                PreferenceUtils.put("frequently", 1);
                break;
            case R.id.app_setting:
                ActivityUtils.startActivity(this, SystemSettingActivity.class);
                break;
            case R.id.menu_gateway_remove:
                extras.putSerializable("PARAM_KEY_ID", lockerId);
                // Request code 1 is the code onActivityResult handles as the removal result.
                ActivityUtils.startActivityForResult(this, LockerRemoveHintActivity.class, extras, 1);
                break;
        }
        // true is returned for every item, whether or not it was matched.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the fragment on screen; while currentPage is -1 the lookup
        // returns null and the results are dropped.
        BaseFragment fragment = fragmentCache.get(currentPage);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set when the service connection arrives and cleared on disconnect; until then getBleService
     * returns null.
     */
    private BleService bleService = null;
    /**
     * Set to true right after bindService is called, before any connection arrives, so onDestroy
     * unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder hands over the service object directly; scanning is stopped and the
            // service is reset as soon as it can be reached.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A bind is requested on each resume while no service has been delivered yet.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
