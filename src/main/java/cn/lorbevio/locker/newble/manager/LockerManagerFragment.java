package cn.lorbevio.locker.newble.manager;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import java.util.HashMap;

public class LockerManagerFragment extends BaseFragment {
    /**
     * Indexes into mFragmentClass. They must match the array order set in the constructor, with
     * the user screen first and the password screen second.
     */
    private static final int LMF_PWD_FRAGMENT = 1;
    private static final int LMF_USER_FRAGMENT = 0;
    private View mManagerLayout;
    private Key mKey;
    private String mKeyId;
    private View mRootView = null;
    private View mTypeLayout;
    private View.OnClickListener mTabClickListener;
    /**
     * -1 matches no index, so the first setFragment call always goes ahead.
     */
    private int mCurrentFragment = -1;
    Class<? extends BaseFragment>[] mFragmentClass;
    HashMap<Integer, BaseFragment> mFragments;
    /**
     * Id of the tab last tapped, 0 until the first tap. So the first tap on the user tab that is
     * already shown still animates the indicator, although setFragment ignores the repeat index.
     */
    int mCurrentId;
    View mUserLayout;
    View mPwdLayout;
    View mTabIndicator;
    /**
     * Left edges of the two tabs, captured by the layout listeners in init. The indicator
     * animation moves between these values.
     */
    int mUserX;
    int mPwdX;
    TextView mUserTextView;
    TextView mPwdTextView;

    public LockerManagerFragment() {
        mTabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentId != v.getId()) {
                    // Start point: the stored position of the tab being left, or the indicator's
                    // own x when no tab has been chosen yet.
                    int x1 = (int) mTabIndicator.getX();
                    switch (mCurrentId) {
                        case R.id.lmf_user_layout:
                            x1 = mUserX;
                            break;
                        case R.id.lmf_pwd_layout:
                            x1 = mPwdX;
                            break;
                    }
                    mCurrentId = v.getId();
                    int x2 = (int) mTabIndicator.getX();
                    switch (mCurrentId) {
                        case R.id.lmf_user_layout:
                            mUserTextView.setTextColor(getResources().getColor(R.color.goplus_red));
                            mPwdTextView.setTextColor(getResources().getColor(R.color.text_black));
                            setFragment(LMF_USER_FRAGMENT);
                            x2 = mUserX;
                            break;
                        case R.id.lmf_pwd_layout:
                            mUserTextView.setTextColor(getResources().getColor(R.color.text_black));
                            mPwdTextView.setTextColor(getResources().getColor(R.color.goplus_red));
                            setFragment(LMF_PWD_FRAGMENT);
                            x2 = mPwdX;
                            break;
                    }
                    // Moves the indicator sideways from x1 to x2 in 300 ms. Fill-after keeps it
                    // drawn at x2, but its layout position and getX do not change, which is why
                    // the start point comes from the stored tab positions rather than from getX.
                    TranslateAnimation animation = new TranslateAnimation(x1, x2, 0, 0);
                    animation.setFillAfter(true);
                    animation.setFillEnabled(true);
                    animation.setDuration(300);
                    mTabIndicator.startAnimation(animation);
                }
            }
        };
        // Unchecked cast from a raw Class array. The order here defines what LMF_USER_FRAGMENT and
        // LMF_PWD_FRAGMENT select.
        mFragmentClass = (Class<? extends BaseFragment>[]) new Class[]{
                NewBleUserFragment.class,
                NewBlePwdFragment.class};
        mFragments = new HashMap<Integer, BaseFragment>();
    }

    private void init() {
        mManagerLayout = mRootView.findViewById(R.id.manager_layout);
        mTypeLayout = mRootView.findViewById(R.id.type_layout);
        mUserLayout = mRootView.findViewById(R.id.lmf_user_layout);
        mPwdLayout = mRootView.findViewById(R.id.lmf_pwd_layout);
        mTabIndicator = mRootView.findViewById(R.id.lmf_tab_indicator);
        mUserTextView = (TextView) mRootView.findViewById(R.id.lmf_user_title_text);
        mPwdTextView = (TextView) mRootView.findViewById(R.id.lmf_pwd_title_text);
        mUserLayout.setOnClickListener(mTabClickListener);
        mPwdLayout.setOnClickListener(mTabClickListener);
        // Key types 1 and 2 get the management tabs and any other type gets the type layout
        // instead. The tabs are wired and the user child is loaded either way.
        int type = mKey.getType();
        if (type == 1 || type == 2) {
            mManagerLayout.setVisibility(View.VISIBLE);
            mTypeLayout.setVisibility(View.GONE);
        } else {
            mManagerLayout.setVisibility(View.GONE);
            mTypeLayout.setVisibility(View.VISIBLE);
        }
        // Widths and positions read 0 until the first layout pass, so this waits for a non-zero
        // width. It then sizes the indicator to the tab width minus the padding on each side and
        // removes itself; for example, a 360 px tab with 24 px padding gives a 312 px indicator.
        mUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mUserLayout.getWidth();
                if (width > 0) {
                    mUserX = (int) mUserLayout.getX();
                    ViewGroup.LayoutParams params = mTabIndicator.getLayoutParams();
                    params.width = width - (getResources().getDimensionPixelOffset(R.dimen.pwd_title_indicator_padding)*2);
                    mTabIndicator.setLayoutParams(params);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mPwdLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only a positive x is taken as measured. Until then the listener stays attached
                // and runs on every layout pass.
                int x = (int) mPwdLayout.getX();
                if (x > 0) {
                    mPwdX = x;
                    mPwdLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);   //获取到位置之后取消监听
                }
            }
        });
        setFragment(LMF_USER_FRAGMENT);
    }

    /**
     * Switches the child container to the fragment at index, ignoring the current index and any
     * index outside the array. A cached instance is reused; otherwise newInstance builds one, so
     * each child class needs a public no-argument constructor, and it gets the key id under
     * PARAM_KEY_ID. If construction throws, the stack trace is printed and nothing changes.
     */
    final void setFragment(int index) {
        if (index != mCurrentFragment) {
            if (index < mFragmentClass.length && index >= 0) {
                BaseFragment lockerManagerBaseFragment = mFragments.get(index);
                if (lockerManagerBaseFragment == null) {
                    Class<? extends BaseFragment> pClass = mFragmentClass[index];
                    try {
                        lockerManagerBaseFragment = pClass.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("PARAM_KEY_ID", mKeyId);
                        lockerManagerBaseFragment.setArguments(bundle);
                        // The transaction goes through the activity's fragment manager, so the
                        // lmf_fragment container is looked up through the activity.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        if (lockerManagerBaseFragment != null) {
                            mCurrentFragment = index;
                            ft.replace(R.id.lmf_fragment, lockerManagerBaseFragment);
                            mFragments.put(index, lockerManagerBaseFragment);
                        }
                        ft.commit();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    mCurrentFragment = index;
                    ft.replace(R.id.lmf_fragment, lockerManagerBaseFragment);
                    mFragments.put(index, lockerManagerBaseFragment);
                    ft.commit();
                }
            }
        }
    }

    @Override
    public String getFragmentTitle() {
        return "用户/密码管理";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and kept when the view is recreated, so init and its
        // listeners run only the first time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_manager_newble_locker, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
            }
            // Without a key id or a matching key, init is skipped and the layout is returned with
            // no tabs wired.
            if (mKeyId != null) {
                mKey = KeyManager.getInstance().getKey(mKeyId);
                if (mKey != null) {
                    init();
                }
            }
        } else {
            // On a rebuild with the password tab selected, replays a quick 10 ms move from the
            // user position to the password position so the indicator ends under the password tab.
            if (mCurrentId == R.id.lmf_pwd_layout) {
                TranslateAnimation animation = new TranslateAnimation(mUserX, mPwdX, 0, 0);
                animation.setFillAfter(true);
                animation.setFillEnabled(true);
                animation.setDuration(10);
                mTabIndicator.startAnimation(animation);
            }
        }
        return mRootView;
    }
}
