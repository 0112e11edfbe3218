/*
 * Drives a 3×3 dot grid on which the user drags a pattern, then either checks it against the
 * stored gesture or records a new one, depending on a mode read from the launching intent's
 * "extra" bundle. onCreate picks the mode, initViews lays out the screen for it, and
 * onWindowFocusChanged captures each dot's on-screen rectangle once. Touch events pass through
 * indexAt and selectDot into selectedDots, and on finger-up checkInput joins the indices into a
 * digit string and hands it to the mode's handler. Wrong gestures share one retry counter and go
 * through showMessage, which flashes the dots and clears the selection a second later.
 */
package cn.lorbevio.locker.setting.gesture;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.setting.GestureVerifier;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.widget.PopupDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 设置手势解锁的activity
 */
public class GestureActivity extends BaseActivity {

    /**
     * Which flow the screen runs; set once in onCreate and read by initViews, selectDot,
     * checkInput, notDisplayToolbar and onActivityResult.
     */
    private enum GestureMode {
        VERIFY, SETTING, MODIFY, CANCEL, LOGIN
    }

    /**
     * Stays VERIFY when the intent has no extras or an unrecognised mode string.
     */
    private GestureMode mode = GestureMode.VERIFY;

    /**
     * 识别到用户手指的手势将显示于此界面
     **/
    private GestureView gestureView;
    /**
     * Hit boxes of the nine dots, index i matching dots[i]; null until the first window focus
     * change, so before then indexAt returns -1 and touches select nothing.
     */
    private ArrayList<Rect> dotRects = null; // 9 dots rects in order 0 - 8
    private TextView hintView;
    private TextView otherHintView;
    private View problemView;
    private TextView titleView;

    /**
     * Shared by the popup's three buttons; every click dismisses the popup first, then the manage
     * button opens GestureSettingActivity with request code 1 and the logout button signs out,
     * while cancel only dismisses.
     */
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupDialog.dismiss();
            int id = v.getId();
            switch (id) {
            case R.id.login_gesture_manager:
                ActivityUtils.launch(GestureActivity.this, GestureSettingActivity.class, null, 1);

                break;
            case R.id.login_gesture_logout:
                AccountManager.signOut();
                break;
            }

        }
    };

    private PopupDialog popupDialog;
    private int loginType;

    /**
     * Returns the first dot whose rectangle contains the point, or -1 when none does or rectangles
     * are not captured yet; selectDot ignores -1.
     */
    private int indexAt(int x, int y) {
        if (dotRects == null) {
            return -1;
        }
        for (int i = 0; i < dotRects.size(); i++) {
            if (dotRects.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must run after setContentView. LOGIN returns early and sets no result; each other mode sets
     * a default result code (257 setting, 258 cancel, 259 modify, 260 verify) with no data, which
     * the caller receives if the screen closes without success.
     */
    private void initViews() {
        gestureView = (GestureView) findViewById(R.id.gesture_recognize);
        titleView = (TextView) findViewById(R.id.tv_gesture_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.set_gesture));

        hintView = (TextView) findViewById(R.id.hint);
        otherHintView = (TextView) findViewById(R.id.other_hint);
        problemView = findViewById(R.id.gesture_problem);
        problemView.setVisibility(View.GONE);
        problemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link hides while the popup is open; the popup's dismiss listener shows it
                // again.
                showPopupMenu();
                problemView.setVisibility(View.GONE);
            }
        });

        // dots must be filled before any mode branch, since touch handling and showMessage index
        // into it.
        initDots();
        int resultCode;

        switch (mode) {
        case LOGIN:
            otherHintView.setTextColor(getResources().getColor(R.color.white));
            otherHintView.setVisibility(View.VISIBLE);
            findViewById(R.id.login_title_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.go_img).setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            problemView.setVisibility(View.VISIBLE);
            return;

        case VERIFY:
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.gesture_password));
            otherHintView.setVisibility(View.VISIBLE);
            resultCode = 260;
            break;
        case CANCEL:
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.auth_gesture));
            otherHintView.setVisibility(View.VISIBLE);
            resultCode = 258;
            break;
        case MODIFY:
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.change_gesture));
            otherHintView.setVisibility(View.VISIBLE);
            resultCode = 259;
            break;

        case SETTING:
            // Only SETTING fills preDots and shows the preview grid; in other modes preDots stays
            // null.
            initPreDots();
            hintView.setVisibility(View.VISIBLE);
            resultCode = 257;
            break;
        default:
            return ;
        }
        setResult(resultCode, null);
    }

    /**
     * hintView gets the raw resource text and otherHintView the text formatted with objects, e.g.
     * the retry message with the remaining count.
     */
    private void showMessage(int resourceID, boolean isError, Object... objects) {
        hintView.setText(resourceID);
        otherHintView.setText(getString(resourceID, objects));
        if (isError) {
            // Touch stays off for the one-second error display, so a new stroke cannot start over
            // the error state.
            setTouchEnabled(false);
            hintView.setTextColor(ResourceUtils.getColor(R.color.goplus_red));
            otherHintView.setTextColor(ResourceUtils.getColor(R.color.goplus_red));
            if (mode == GestureMode.SETTING) {

            } else {

            }
            // Every selected dot except the last gets level 4 and the last gets level 2; what
            // those levels look like is defined by the dot background drawables.
            for (int i = 0; i < selectedDots.size(); i++) {
                if (i < selectedDots.size() - 1) {
                    dots[selectedDots.get(i)].getBackground().setLevel(4);
                } else {
                    dots[selectedDots.get(i)].getBackground().setLevel(2);
                }
            }
            gestureView.showError();

            // After 1000 ms every dot returns to level 0, touch is re-enabled and the selection
            // cleared, ready for the next attempt.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (View view : dots) {
                        view.getBackground().setLevel(0);
                    }
                    setTouchEnabled(true);
                    clearSelection();
                }
            }, 1000);
        } else {
            hintView.setTextColor(ResourceUtils.getColor(R.color.text_grey));
            otherHintView.setTextColor(ResourceUtils.getColor(R.color.text_grey));
            // The non-error path clears the selection at once but leaves dot levels to the caller.
            clearSelection();
        }

    }

    /**
     * Builds the help popup shown from the problem link in LOGIN mode; all its buttons route to
     * dialogClickListener.
     */
    private void showPopupMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pop_login_gesture, null);

        Button manager = (Button) view.findViewById(R.id.login_gesture_manager);

        Button logout = (Button) view.findViewById(R.id.login_gesture_logout);

        Button cancel = (Button) view.findViewById(R.id.login_gesture_cancel);

        manager.setOnClickListener(dialogClickListener);
        logout.setOnClickListener(dialogClickListener);
        cancel.setOnClickListener(dialogClickListener);

        popupDialog = new PopupDialog(this);
        popupDialog.setContentView(view);
        popupDialog.show();
        // Set after show(), so the problem link returns however the popup closes.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                problemView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 是否可响应触摸 */
    private boolean touchEnabled = true;
    /** 如果只是在View内滑动时,不响应onTouch事件 */
    private boolean touching = false;

    /**
     * Disabling also ends any stroke in progress, so further MOVE events are ignored until a new
     * DOWN.
     */
    private void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        if (!touchEnabled) {
            touching = false;
        }
    }

    /**
     * The list keeps the drawn order for the result string; the set gives a quick check so each
     * dot is used at most once per stroke.
     */
    private ArrayList<Integer> selectedDots = new ArrayList<>();
    private HashSet<Integer> selectedSet = new HashSet<>();

    /**
     * Adds a dot only when the index is in range and unused, so repeated MOVE events over the same
     * dot and misses (-1) do nothing. The new dot gets level 1, the previous one level 3, then
     * updateLineRotation turns the previous dot toward the new one.
     */
    private void selectDot(int index) {
        if (index >= 0 && index < dots.length && !selectedSet.contains(index)) {
            selectedDots.add(index);
            selectedSet.add(index);
            gestureView.addNode(index);
            dots[index].getBackground().setLevel(1);
            if (mode == GestureMode.SETTING) {

            } else {

            }

            if (selectedDots.size() > 1) {
                dots[selectedDots.get(selectedDots.size() - 2)].getBackground().setLevel(3);
            }
            updateLineRotation();
        }
    }

    /**
     * Concatenates dot indices into a digit string, e.g. a stroke over 0, 4, 8 becomes "048". A
     * stroke that hit no dot gives an empty string and returns without using a retry.
     */
    private void checkInput() {
        String result = "";
        for (int v : selectedDots) {
            result += v;
        }

        if (TextUtils.isEmpty(result)) {
            return;
        }

        switch (mode) {
        case LOGIN:
            verifyLogin(result);
            break;

        case VERIFY:
            verifyVerify(result);
            break;
        case CANCEL:
            verifyCancel(result);
            break;
        case MODIFY:
            verifyModify(result);
            break;

        case SETTING:
            handleSetting(result);
            break;
        default:

            break;
        }
    }

    /**
     * Compared with the LOGIN_TYPE extra from onCreate; a missing extra reads as 0 and leads to
     * the locker list.
     */
    private static final int LOGIN_TYPE_SETTING = 1;

    private void onLoginPassed() {
        if (loginType == LOGIN_TYPE_SETTING) {
            AccountManager.showLogin(true);
        } else {
            gotoLockerList();
        }
    }

    /**
     * With the launcher alias flag set, the launcher entry is pointed at the list activity before
     * opening it; finish waits 500 ms so the slide-in animation can play.
     */
    private void gotoLockerList() {
        if (SettingConfig.useLauncherAlias) {
            setLauncherClass(new ComponentName(GestureActivity.this, LockerListActivity.class));
        }
        ActivityUtils.launch(GestureActivity.this, LockerListActivity.class);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * One counter for all checking modes, decremented on each wrong gesture; when it reaches 0 an
     * out-of-attempts dialog appears and closing it ends the session.
     */
    private int retryCount = 5;

    /**
     * A match calls GestureVerifier.clear and then onLoginPassed; a miss uses a retry.
     */
    private void verifyLogin(String result) {
        if (result.equals(GestureVerifier.getGesture())) {
            GestureVerifier.clear();
            onLoginPassed();
        } else {
            retryCount--;
            showMessage(R.string.gesture_is_wrong_and_retry, true, retryCount);
            if (retryCount == 0) {
                // 退出登录
                showDialog(null, getString(R.string.gesture_is_out_of_used),
                        getString(R.string.relogin)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AccountManager.signOut();
                    }
                });
            }
        }
    }

    /**
     * A match opens a new GestureActivity in SETTING mode to draw the replacement and finishes
     * this one after 500 ms. When retries run out, closing the dialog calls AccountManager.logout
     * with this activity.
     */
    private void verifyModify(String result) {
        if (result.equals(GestureVerifier.getGesture())) {
            Bundle extras = new Bundle();
            extras.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
            ActivityUtils.launch(this, GestureActivity.class, extras);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } else {
            retryCount--;
            showMessage(R.string.gesture_is_wrong_and_retry, true, retryCount);
            if (retryCount == 0) {
                // 退出登录
                showDialog(null, getString(R.string.gesture_is_out_of_used),
                        getString(R.string.relogin)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AccountManager.logout(GestureActivity.this);
                            }
                        });
            }
        }
    }

    /**
     * A match returns 258 with state=true, which GestureSettingActivity.onCancelResult reads to
     * switch the gesture off.
     */
    private void verifyCancel(String result) {
        if (result.equals(GestureVerifier.getGesture())) {
            Intent intent = new Intent();
            intent.putExtra("state", true);
            setResult(258, intent);
            finish();
        } else {
            retryCount--;
            showMessage(R.string.gesture_is_wrong_and_retry, true, retryCount);
            if (retryCount == 0) {
                // 退出登录
                showDialog(null, getString(R.string.gesture_is_out_of_used),
                        getString(R.string.relogin)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AccountManager.signOut();
                            }
                        });
            }
        }
    }

    /**
     * 根据最后两个点的相对位置设置前一个点的旋转角度
     */
    private void updateLineRotation() {
        // Angles are in degrees and grow clockwise because rows grow downward: 0 points right, 90
        // down, 180 left, 270 up.
        int selectedSie = selectedDots.size();
        if (selectedSie > 1) {
            int currentDot = selectedDots.get(selectedSie - 1);
            int lastDot = selectedDots.get(selectedSie - 2);

            // row:0 1 2
            // row:3 4 5
            // row:6 7 8
            int rowLastDot = lastDot / 3;
            int coloumLastDot = lastDot % 3;
            int rowCurrentDot = currentDot / 3;
            int coloumCurrentDot = currentDot % 3;

            int rotation;

            if (rowLastDot == rowCurrentDot) {
                if (coloumCurrentDot >= coloumLastDot) {
                    rotation = 0;
                } else {
                    rotation = 180;
                }
            } else if (coloumCurrentDot == coloumLastDot) {
                if (rowCurrentDot > rowLastDot) {
                    rotation = 90;
                } else {
                    rotation = 270;
                }
            } else {
                // Same-row and same-column pairs are handled above, so the column difference is
                // never zero here. From dot 0 (row 0, col 0) to dot 5 (row 1, col 2): atan(1/2) is
                // about 26.6, truncated to 26; row and column both grow, so rotation is 26. From 5
                // back to 0 both shrink, giving 180 + 26 = 206.
                int deg = (int) (Math.atan(Math.abs((rowCurrentDot - rowLastDot) / 1d / (coloumCurrentDot - coloumLastDot))) * 180 / Math.PI);
                if (rowCurrentDot > rowLastDot) {
                    if (coloumCurrentDot > coloumLastDot) {
                        rotation = deg;
                    } else {
                        rotation = 180 - deg;
                    }
                } else {
                    if (coloumCurrentDot > coloumLastDot) {
                        rotation = -deg;
                    } else {
                        rotation = 180 + deg;
                    }
                }
            }
            // Only the earlier dot of the pair is turned; the newest dot keeps its rotation until
            // another dot follows it.
            dots[lastDot].setRotation(rotation);
        }
    }

    /**
     * A match calls GestureVerifier.clear and returns 260 with the verify-state extra true.
     */
    private void verifyVerify(String result) {
        if (result.equals(GestureVerifier.getGesture())) {
            GestureVerifier.clear();
            Intent intent = new Intent();
            intent.putExtra("GestureActivity.REQUEST_VERIFY_STATE", true);
            setResult(260, intent);
            finish();
        } else {
            retryCount--;
            showMessage(R.string.gesture_is_wrong_and_retry, true, retryCount);
            if (retryCount == 0) {
                // 退出登录
                showDialog(null, getString(R.string.gesture_is_out_of_used),
                        getString(R.string.relogin)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AccountManager.signOut();
                            }
                        });
            }
        }
    }

    /**
     * Two passes: the first stroke needs at least 4 dots and is kept in firstGesture and shown in
     * the preview grid; the second must equal it. On a match the result 257 carries state and
     * gesture, the gesture is enabled and saved, and the screen finishes when the success dialog
     * closes. A mismatch keeps firstGesture, so only the second stroke is redrawn.
     */
    private void handleSetting(String result) {

        if (TextUtils.isEmpty(result)) {
            return;
        }
        if (firstGesture == null) {
            // Each dot adds one digit 0-8, so string length equals the number of dots.
            if (result.length() < 4) {
                showMessage(R.string.gesture_length_too_short, true);
                return;
            }
            firstGesture = result;
            for (int v : selectedDots) {
                preDots[v].setSelected(true);
            }
            // Levels are reset here because the non-error showMessage below only clears the
            // selection.
            for (View view : dots) {
                view.getBackground().setLevel(0);
            }
            showMessage(R.string.gesture_draw_the_second, false);
        } else {
            if (result.equals(firstGesture)) {
                Intent intent = new Intent();
                intent.putExtra("state", true);
                intent.putExtra("gesture", firstGesture);
                setResult(257, intent);
                StatisticUtil.onEvent(AnalyticsEvents.GESTURE_SET,null);
                showDialog(getString(R.string.gesture_setting_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                GestureVerifier.setEnabled(true);
                GestureVerifier.saveGesture(firstGesture);
            } else {
                showMessage(R.string.gesture_not_equals, true);
            }
        }
    }

    private String firstGesture;

    /**
     * Clears both selection structures together so they stay in step, and erases the drawn path in
     * gestureView.
     */
    private void clearSelection() {
        selectedDots.clear();
        selectedSet.clear();
        gestureView.reset();
    }

    /**
     * Grid dots in row order 0-8, matching the digits of gesture strings and the order of
     * dotRects.
     */
    View[] dots = null;
    private View zeroDot;
    private View firstDot;
    private View secondDot;
    private View threeDot;
    private View fourDot;
    private View fiveDot;
    private View sixDot;
    private View sevenDot;
    private View eightDot;
    /** 设置模式下用于预览第一次绘制的手势 **/
    private View preZeroDot;
    private View preFirstDot;
    private View preSecondDot;
    private View preThreeDot;
    private View preFourDot;
    private View preFiveDot;
    private View preSixDot;
    private View preSevenDot;
    private View preEightDot;
    /**
     * Preview dots in the same 0-8 order, marked selected for the first stroke in SETTING mode.
     */
    private View[] preDots;

    private void initDots() {
        zeroDot = findViewById(R.id.zero);
        firstDot = findViewById(R.id.first);
        secondDot = findViewById(R.id.second);
        threeDot = findViewById(R.id.three);
        fourDot = findViewById(R.id.four);
        fiveDot = findViewById(R.id.five);
        sixDot = findViewById(R.id.six);
        sevenDot = findViewById(R.id.seven);
        eightDot = findViewById(R.id.eight);

        dots = new View[] { zeroDot, firstDot, secondDot, threeDot, fourDot, fiveDot, sixDot, sevenDot, eightDot };
    }

    private void initPreDots() {
        findViewById(R.id.pre_gesture_area).setVisibility(View.VISIBLE);
        preZeroDot = findViewById(R.id.pre_zero);
        preFirstDot = findViewById(R.id.pre_first);
        preSecondDot = findViewById(R.id.pre_second);
        preThreeDot = findViewById(R.id.pre_three);
        preFourDot = findViewById(R.id.pre_four);
        preFiveDot = findViewById(R.id.pre_five);
        preSixDot = findViewById(R.id.pre_six);
        preSevenDot = findViewById(R.id.pre_seven);
        preEightDot = findViewById(R.id.pre_eight);

        preDots = new View[] { preZeroDot, preFirstDot, preSecondDot, preThreeDot, preFourDot, preFiveDot, preSixDot,
                preSevenDot, preEightDot };
    }

    @Override
    protected boolean notDisplayToolbar() {
        // LOGIN mode runs without a toolbar.
        return mode == GestureMode.LOGIN;
    }

    /**
     * Runs on return from any launched screen, such as GestureSettingActivity opened from the
     * popup; in LOGIN mode a gesture that is now off counts as passing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录模式下手势密码被取消或者手势密码被关闭，都调用登录通过方法
        if (mode == GestureMode.LOGIN && !GestureVerifier.isEnabled()) {
            onLoginPassed();
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mode and login type are read before super.onCreate and initViews so every later step
        // sees the final mode.
        Bundle extras = getIntent().getBundleExtra("extra");
        if (extras != null) {
            String modeStr = extras.getString("GestureActivity.KEY_MODE");
            if ("GestureActivity.MODE_VERIFY".equals(modeStr)) {
                mode = GestureMode.VERIFY;
            } else if ("GestureActivity.MODE_SETTING".equals(modeStr)) {
                mode = GestureMode.SETTING;
            } else if ("GestureActivity.MODE_CANCEL".equals(modeStr)) {
                mode = GestureMode.CANCEL;
            } else if ("GestureActivity.MODE_MODIFY".equals(modeStr)) {
                mode = GestureMode.MODIFY;
            } else if ("GestureActivity.MODE_LOGIN".equals(modeStr)) {
                mode = GestureMode.LOGIN;
            }
            // A missing LOGIN_TYPE reads as 0, not LOGIN_TYPE_SETTING.
            loginType = extras.getInt("LOGIN_TYPE");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        setSwipeBackEnable(false);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * DOWN arms tracking, MOVE hit-tests the point while armed, and UP or CANCEL evaluates the
     * stroke and disarms. When touch is disabled every event is ignored, including UP.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    selectDot(indexAt((int) event.getX(), (int) event.getY()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                checkInput();
                touching = false;
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rectangles are captured on the first focus change, once the dots are laid out, and
        // shared with gestureView; later focus changes reuse them.
        if (dotRects == null) {
            dotRects = new ArrayList<>();
            for (View view : dots) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);

                dotRects.add(rect);
            }
            gestureView.setRects(dotRects);
        }
    }
}
