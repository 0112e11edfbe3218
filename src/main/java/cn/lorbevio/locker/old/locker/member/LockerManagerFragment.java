/*
 * Shows a two-tab screen for one key, switching between a user fragment and a password fragment
 * inside R.id.lmf_fragment_layout, with an indicator sliding under the selected tab. onCreateView
 * reads PARAM_KEY_ID and looks up the Key through KeyManager, and only then runs init. The root
 * view is kept and returned again when the view is recreated. init picks the header layout from
 * the key type, measures the tabs after layout to get the indicator positions, and opens the user
 * tab. Child fragments are created once per tab index, cached in mFragments, and given the same
 * key id.
 */
package cn.lorbevio.locker.old.locker.member;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseFragment;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.old.locker.password.NewBlePwdFragment;

import java.util.HashMap;

public class LockerManagerFragment extends OldBaseFragment {
    private View mRootView = null;

    private View mManagerLayout;
    private View mTypeLayout;
    private View mUserLayout;
    private View mPwdLayout;
    private View mTabIndicator;
    private TextView mUserTextView;
    private TextView mPwdTextView;
    /**
     * Left X of each tab in pixels, captured by the layout listeners in init; both stay 0 until
     * the first layout and serve as the indicator animation's start and end.
     */
    private int mUserX;
    private int mPwdX;

    /**
     * View id of the selected tab layout. It starts at 0, which matches neither tab, so the first
     * click animates from the indicator's current X.
     */
    private int mCurrentId;
    private String mKeyId;
    private Key mKey;

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing, so its fragment is not
            // replaced again.
            if (mCurrentId == v.getId()) {
                return;
            }
            // The default start is the indicator's own X; a TranslateAnimation only moves what is
            // drawn, so the stored tab X is used whenever a tab was already selected.
            int startX = (int) mTabIndicator.getX();
            switch (mCurrentId) {
                case R.id.lmf_pwd_layout:
                    startX = mPwdX;
                    break;
                case R.id.lmf_user_layout:
                    startX = mUserX;
                    break;
                default:
                    break;
            }

            mCurrentId = v.getId();
            int endX = (int) mTabIndicator.getX();
            switch (mCurrentId) {
                case R.id.lmf_pwd_layout:
                    endX = mPwdX;
                    mUserTextView.setTextColor(getResources().getColor(R.color.gray));
                    mPwdTextView.setTextColor(getResources().getColor(R.color.content_txt_hightlight_blue));
                    setFragment(LMF_PWD_FRAGMENT);
                    break;
                case R.id.lmf_user_layout:
                    endX = mUserX;
                    mUserTextView.setTextColor(getResources().getColor(R.color.content_txt_hightlight_blue));
                    mPwdTextView.setTextColor(getResources().getColor(R.color.gray));
                    setFragment(LMF_USER_FRAGMENT);
                    break;
                default:
                    break;
            }

            // With fill-after the indicator stays drawn at endX when the 300 ms end. E.g. going
            // from the user tab at X 0 to the password tab at X 360 slides it 360 pixels to the
            // right.
            TranslateAnimation anim = new TranslateAnimation(startX, endX, 0, 0);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(300);
            mTabIndicator.startAnimation(anim);
        }
    };

    //标签类型
    private static final int LMF_USER_FRAGMENT = 0;
    private static final int LMF_PWD_FRAGMENT = 1;
    /**
     * -1 means no child fragment is shown yet, so the first setFragment(LMF_USER_FRAGMENT) is not
     * skipped.
     */
    private int mCurrentFragment = -1;

    /**
     * Indexed by the LMF_ constants: index 0 creates NewBleUserFragment and index 1
     * NewBlePwdFragment, each through its no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    Class<? extends BaseFragment>[] mFragmentClass = new Class[]{
            NewBleUserFragment.class,
            NewBlePwdFragment.class
    };
    HashMap<Integer, BaseFragment> mFragments = new HashMap<>();

    private void init() {

        mManagerLayout = mRootView.findViewById(R.id.lmf_manager_layout);
        mTypeLayout = mRootView.findViewById(R.id.lmf_type_layout);

        mUserLayout = mRootView.findViewById(R.id.lmf_user_layout);
        mPwdLayout = mRootView.findViewById(R.id.lmf_pwd_layout);
        mTabIndicator = mRootView.findViewById(R.id.lmf_tab_indicator);

        mUserTextView = (TextView) mRootView.findViewById(R.id.lmf_user_textView);
        mPwdTextView = (TextView) mRootView.findViewById(R.id.lmf_pwd_textView);

        mUserLayout.setOnClickListener(mTabClickListener);
        mPwdLayout.setOnClickListener(mTabClickListener);

        // Key types 1 and 2 show mManagerLayout; every other type shows mTypeLayout instead.
        final int type = mKey.getType();

        if (type == 1 || type == 2) {
            mManagerLayout.setVisibility(View.VISIBLE);
            mTypeLayout.setVisibility(View.GONE);
        } else {
            mManagerLayout.setVisibility(View.GONE);
            mTypeLayout.setVisibility(View.VISIBLE);
        }

        mUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before the first layout the width is 0, so the listener waits. Once the width is
                // known, the indicator is sized to the tab width minus two medium paddings, e.g.
                // 360 - 2 * 16 = 328, and made visible. The listener then removes itself so later
                // layouts do not resize the indicator.
                int width = mUserLayout.getWidth();
                if (width > 0) {
                    mUserX = (int) mUserLayout.getX();
                    ViewGroup.LayoutParams lp = mTabIndicator.getLayoutParams();
                    lp.width = width - 2 * getResources().getDimensionPixelOffset(R.dimen.padding_medium);
                    mTabIndicator.setLayoutParams(lp);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mPwdLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The password tab's X is 0 before layout, so the listener stays until the tab
                // has moved right of the origin.
                int x = (int) mPwdLayout.getX();
                if (x > 0) {
                    mPwdX = x;
                    mPwdLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        setFragment(LMF_USER_FRAGMENT);
    }

    private void setFragment(int index) {
        // An index equal to the one shown, or outside the class array, is ignored.
        // mCurrentFragment is set only when a transaction is started, so a failed instantiation or
        // a missing activity keeps the old index and a later call can try again.
        if (index == mCurrentFragment || index >= mFragmentClass.length || index < 0) {
            return;
        }
        BaseFragment fragment = mFragments.get(index);
        if (fragment == null) {
            try {
                // newInstance needs a public no-argument constructor, and the arguments are set
                // before the fragment is added so it can read the key id.
                fragment = mFragmentClass[index].newInstance();
                // pass data to fragment
                Bundle argument = new Bundle();
                argument.putString("PARAM_KEY_ID", mKeyId);
                fragment.setArguments(argument);
                if (getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    mCurrentFragment = index;
                    transaction.replace(R.id.lmf_fragment_layout, fragment);
                    // The fragment is cached only once its transaction is built, so later switches
                    // to this tab reuse it together with its arguments.
                    mFragments.put(index, fragment);
                    transaction.commit();
                }
            } catch (Fragment.InstantiationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A cached fragment is put back with replace, which takes the other tab's fragment out
            // of the container.
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                mCurrentFragment = index;
                transaction.replace(R.id.lmf_fragment_layout, fragment);
                mFragments.put(index, fragment);
                transaction.commit();
            }
        }
    }


    @Override
    public String getFragmentTitle() {
        return "用户/密码管理";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built only once, so a returning view skips init and keeps its tabs,
        // listeners and selected fragment.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.locker_manager_fragment, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
            }
            // Without a key id or a matching Key, init is not run, so the layout is returned with
            // no tab listeners and no child fragment.
            if (mKeyId != null) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
                if (mKey != null) {
                    init();
                }
            }
        } else {
            // When the password tab is selected, the indicator is drawn under it again by sliding
            // from the user tab's X to the password tab's X over 10 ms.
            if (mCurrentId == R.id.lmf_pwd_layout) {
                TranslateAnimation anim = new TranslateAnimation(mUserX, mPwdX, 0, 0);
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                anim.setDuration(10);
                mTabIndicator.startAnimation(anim);
            }
        }

        return mRootView;
    }

}
