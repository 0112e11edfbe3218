/*
 * Lets the user add a password to one key by hosting either a customized-password fragment or a
 * temporary-password fragment in a single container. The key is looked up from the key id extra,
 * and its type decides whether both tabs are shown or only the temporary fragment. Once layout has
 * run, the tab positions and the indicator width are measured. Tab clicks then swap the fragment,
 * recolor the labels and slide the indicator between the measured positions.
 */
package cn.lorbevio.locker.f1s.password;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.password.customizedpwd.CustomizedPwdFragment;
import cn.lorbevio.locker.f1s.password.temppwd.TempPwdFragment;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

/**
 * 添加密码页面，可在自定义密码与临时密码之间切换
 */
public class F1sAddPwdActivity extends BaseActivity {
    private String keyId;
    private Key key;
    private int keyType;

    private LinearLayout categoryLayout;
    private LinearLayout customizedLayout;
    private LinearLayout tempLayout;
    private View tabIndicator;
    private TextView customizedText;
    private TextView tempText;
    /**
     * Count of customized passwords already on the key, forwarded to the customized fragment.
     */
    private int customizedSum;
    /**
     * Left edge of each tab in pixels, captured after layout; the indicator slides between these
     * two values.
     */
    private int customizedTabX;
    private int tempTabX;

    /**
     * Id of the last clicked tab. It starts at 0, which matches neither tab id, so the first click
     * always goes through.
     */
    private int selectedTabId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_add_pwd);

        loadExtras();
    }

    /**
     * 参数初始化
     */
    private void loadExtras() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            customizedSum = bundle.getInt("CUSTOMIZED_PASSWORD_SUM");
        }
        // Without a key id or a matching key, initViews is skipped, so no fragment is shown and no
        // listeners are attached.
        if (keyId != null) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }

        if (key != null) {
            keyType = key.getType();
            initViews();
        }
    }

    private void initViews() {
        setTitle(getString(R.string.add_pwd_title));

        categoryLayout = (LinearLayout) findViewById(R.id.ll_add_pwd_category);
        customizedLayout = (LinearLayout) findViewById(R.id.ll_add_customized);
        tempLayout = (LinearLayout) findViewById(R.id.ll_add_temp);
        tabIndicator = findViewById(R.id.tab_indicator_add_pwd);
        customizedText = (TextView) findViewById(R.id.tv_add_customized);
        tempText = (TextView) findViewById(R.id.tv_add_temp);

        // Only type 1 keys get the tab bar and open on the customized fragment; every other type
        // hides the tabs and shows only the temporary fragment.
        if (keyType == 1) {
            categoryLayout.setVisibility(View.VISIBLE);
            showCustomizedFragment();
        } else {
            categoryLayout.setVisibility(View.GONE);
            showTempFragment();
        }

        // Width and position are zero until the first layout pass, so this waits for a nonzero
        // width and then removes itself so it runs once. Example: a 540 px tab with a 30 px title
        // padding gives a 480 px indicator, inset by the padding on both sides.
        customizedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = customizedLayout.getWidth();
                if(width > 0) {
                    customizedTabX = (int) customizedLayout.getX();
                    ViewGroup.LayoutParams layoutParams = tabIndicator.getLayoutParams();
                    layoutParams.width = width - 2*getResources().getDimensionPixelOffset(R.dimen.locker_list_title_padding);
                    tabIndicator.setLayoutParams(layoutParams);
                    tabIndicator.setVisibility(View.VISIBLE);

                    customizedLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // An x of 0 is treated as not yet laid out; the listener stays until it sees a positive x,
        // records it and removes itself.
        tempLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) tempLayout.getX();
                if(x > 0) {
                    tempTabX = x;
                    tempLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        customizedLayout.setOnClickListener(tabClickListener);
        tempLayout.setOnClickListener(tabClickListener);
    }

    private void showCustomizedFragment() {
        CustomizedPwdFragment customizedPwdFragment = CustomizedPwdFragment.newInstance(keyId, customizedSum);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace removes whatever fragment fills the container, so switching tabs does not stack
        // fragments.
        transaction.replace(R.id.fr_add_pwd, customizedPwdFragment);
        transaction.commit();
    }

    private void showTempFragment() {
        TempPwdFragment tempPwdFragment = TempPwdFragment.newInstance(keyId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fr_add_pwd, tempPwdFragment);
        transaction.commit();
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing, so its fragment is not
            // rebuilt.
            if(selectedTabId ==v.getId()) {
                return;
            }

            // With fillAfter, the view is only drawn at its end offset while getX stays unchanged,
            // so the start point comes from the previous tab's stored position. getX is only the
            // fallback before any tab has been chosen.
            int startX = (int) tabIndicator.getX();
            switch(selectedTabId) {
                case R.id.ll_add_customized:
                    startX = customizedTabX;
                    break;
                case R.id.ll_add_temp:
                    startX = tempTabX;
                    break;
            }

            selectedTabId = v.getId();
            int endX = (int) tabIndicator.getX();
            int y = (int) tabIndicator.getY();
            switch(selectedTabId) {
                case R.id.ll_add_customized:
                    showCustomizedFragment();
                    customizedText.setTextColor(getResources().getColor(R.color.goplus_red));
                    tempText.setTextColor(getResources().getColor(R.color.text_black));
                    endX = customizedTabX;
                    break;
                case R.id.ll_add_temp:
                    showTempFragment();
                    tempText.setTextColor(getResources().getColor(R.color.goplus_red));
                    customizedText.setTextColor(getResources().getColor(R.color.text_black));
                    endX = tempTabX;
                    break;
            }

            // The start and end vertical values are equal, so the indicator moves only sideways.
            // Example: with tab edges at 0 and 540, choosing temporary after customized slides it
            // from 0 to 540 over 300 ms, and it stays there.
            TranslateAnimation animation = new TranslateAnimation(startX, endX, y, y);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setDuration(300);

            tabIndicator.startAnimation(animation);


        }
    };
}
