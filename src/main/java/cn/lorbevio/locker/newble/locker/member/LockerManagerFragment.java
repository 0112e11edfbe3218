/*
 * Hosts the member and password screens for one key as two tabs that share one container, with an
 * animated indicator under the selected tab. onCreateView inflates the layout once, resolves the
 * Key from the PARAM_KEY_ID argument and calls init. init wires the tabs, picks the manager or
 * type layout from the key's role, records the tab positions after layout, and shows the user tab.
 * Tab clicks recolor the titles, call setFragment and slide the indicator. setFragment caches one
 * fragment per index in mFragments and swaps it into the container.
 */
package cn.lorbevio.locker.newble.locker.member;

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
import cn.lorbevio.locker.newble.locker.password.NewBlePwdFragment;

import java.util.HashMap;

public class LockerManagerFragment extends BaseFragment
{
	private View mRootView = null;
	private Key mKey;
	private String mKeyId;
	private View mManagerLayout;
	private View mTypeLayout;
	// tab 切换动画相关字段定义
	private View mUserLayout, mPwdLayout, mTabIndicator;
	private TextView mUserTextView, mPwdTextView;
	/**
	 * Left X of each tab, captured by the layout listeners in init. The indicator animations start
	 * and end at these values, because a fill-after TranslateAnimation leaves the indicator's own
	 * getX unchanged.
	 */
	private int mUserX, mPwdX;
	/**
	 * Id of the selected tab view. It starts at 0, which matches neither tab, so the first click
	 * on either tab is handled.
	 */
	private int mCurrentId;
	/**
	 * Index last shown by setFragment; it stays -1 until init shows index 0.
	 */
	private int mCurrentFragment = -1;

	/**
	 * Indexed by LMF_USER_FRAGMENT and LMF_PWD_FRAGMENT. setFragment creates each class
	 * reflectively, so each one needs a public no-argument constructor.
	 */
	Class<? extends BaseFragment>[] mFragmentClass = new Class[]{NewBleUserFragment.class, NewBlePwdFragment.class};
	HashMap<Integer, BaseFragment> mFragments = new HashMap<>();

	private static final int LMF_USER_FRAGMENT = 0;
	private static final int LMF_PWD_FRAGMENT = 1;

	@Override
	public String getFragmentTitle()
	{
		return "用户/密码管理";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root view is kept when the view is re-created, so the key lookup and init run only
		// the first time and later calls return the same view.
		if (mRootView == null)
		{
			mRootView = inflater.inflate(R.layout.fragment_manager_newble_locker, null);
			Bundle bundle = getArguments();
			if (bundle != null)
			{
				mKeyId = bundle.getString("PARAM_KEY_ID");
			}
			// With no key id or no matching key, init is skipped and the layout is returned
			// unwired.
			if (mKeyId != null)
			{
				mKey = KeyManager.getInstance().getKey(mKeyId);
				if (mKey != null)
				{
					init();
				}

			}
		}
		else
		{
			// On reuse, when the password tab was selected, a 10 ms animation from mUserX to mPwdX
			// puts the indicator back under that tab.
			if (mCurrentId == R.id.lmf_pwd_layout)
			{
				TranslateAnimation animation = new TranslateAnimation(mUserX, mPwdX, 0, 0);
				animation.setFillAfter(true);
				animation.setFillEnabled(true);
				animation.setDuration(10);
				mTabIndicator.startAnimation(animation);
			}
		}
		return mRootView;
	}

	private void init()
	{
		mManagerLayout = mRootView.findViewById(R.id.manager_layout);
		mTypeLayout = mRootView.findViewById(R.id.type_layout);
		mUserLayout = mRootView.findViewById(R.id.lmf_user_layout);
		mPwdLayout = mRootView.findViewById(R.id.lmf_pwd_layout);
		mTabIndicator = mRootView.findViewById(R.id.lmf_tab_indicator);


		mUserTextView = (TextView)mRootView.findViewById(R.id.lmf_user_title_text);
		mPwdTextView = (TextView)mRootView.findViewById(R.id.lmf_pwd_title_text);
		mUserLayout.setOnClickListener(mTabClickListener);
		mPwdLayout.setOnClickListener(mTabClickListener);

		int role = mKey.getType();
		// Role 1 or 2 shows the manager layout; any other role shows the type layout instead.
		if ( role == 1 || role == 2)
		{
			mManagerLayout.setVisibility(View.VISIBLE);
			mTypeLayout.setVisibility(View.GONE);
		}
		else
		{
			mManagerLayout.setVisibility(View.GONE);
			mTypeLayout.setVisibility(View.VISIBLE);
		}
		ViewTreeObserver userTreeObserver = mUserLayout.getViewTreeObserver();
		userTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{

				int measuredWidth = mUserLayout.getWidth();
				// The width is 0 before the first layout pass, so this listener waits for a
				// positive width and then removes itself. The indicator width is the tab width
				// minus twice the padding: a 360 px tab with 24 px padding gives 312 px.
				if (measuredWidth > 0)
				{
					mUserX = (int)mUserLayout.getX();
					ViewGroup.LayoutParams layoutParams = mTabIndicator.getLayoutParams();
					int padding = getResources().getDimensionPixelOffset(R.dimen.pwd_title_indicator_padding) * 2;
					int width = measuredWidth - padding;
					layoutParams.width = width;
					mTabIndicator.setLayoutParams(layoutParams);
					mTabIndicator.setVisibility(View.VISIBLE);
					mUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

			}
		});
		ViewTreeObserver pwdTreeObserver = mPwdLayout.getViewTreeObserver();
		pwdTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int x = (int)mPwdLayout.getX();
				// Waits until the password tab has a positive X, stores it once, and then stops
				// listening.
				if (x > 0)
				{
					mPwdX = x;
					mPwdLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		// Shows the user fragment first, so a later click on the user tab skips the swap because
		// index 0 is already current.
		setFragment(0);
	}

	/**
	 * Tab点击切换事件，包括 用户和密码的切换
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mCurrentId == v.getId())
			{
				return;
			}

			// The slide starts from the previous tab's recorded X. The indicator's getX is only
			// the fallback for the first click, when no tab id is stored yet.
			int startX = (int)mTabIndicator.getX();
			switch (mCurrentId)
			{
				case R.id.lmf_user_layout:
					startX = mUserX;
					break;
				case R.id.lmf_pwd_layout:
					startX = mPwdX;
					break;
			}
			mCurrentId = v.getId();
			// The same getX fallback is used as the end point if the clicked view is neither tab.
			int currentX = (int)mTabIndicator.getX();
			switch (mCurrentId)
			{
				case R.id.lmf_user_layout:
					mUserTextView.setTextColor(getResources().getColor(R.color.goplus_red));
					mPwdTextView.setTextColor(getResources().getColor(R.color.text_black));
					setFragment(LMF_USER_FRAGMENT);
					currentX = mUserX;
					break;
				case R.id.lmf_pwd_layout:
					mUserTextView.setTextColor(getResources().getColor(R.color.text_black));
					mPwdTextView.setTextColor(getResources().getColor(R.color.goplus_red));
					setFragment(LMF_PWD_FRAGMENT);
					currentX = mPwdX;
					break;
			}
			TranslateAnimation animation = new TranslateAnimation(startX, currentX, 0, 0);
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
			animation.setDuration(300);
			mTabIndicator.startAnimation(animation);
		}
	};

	private void setFragment(int index)
	{
		// A repeat request for the index already shown does nothing, and out-of-range indexes are
		// ignored.
		if (index == mCurrentFragment)
			return;
		BaseFragment fragment = null;
		if (index < mFragmentClass.length && index >= 0)
		{
			fragment = mFragments.get(index);
			FragmentTransaction ft;
			// First use of an index builds the fragment, passes it the key id and caches it, so
			// later switches reuse the same instance. If reflection fails, the exception is
			// printed, no transaction is made, and mCurrentFragment keeps its old value.
			if (fragment == null)
			{
				try
				{
					fragment = mFragmentClass[index].newInstance();
					Bundle bundle = new Bundle();
					bundle.putString("PARAM_KEY_ID", mKeyId);
					fragment.setArguments(bundle);
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					if (fragment != null)
					{
						mCurrentFragment = index;
						ft.replace(R.id.lmf_fragment, fragment);
						mFragments.put(index, fragment);
					}
					ft.commit();
				}
				catch (java.lang.InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A cached fragment replaces whatever the container holds, through the activity's
				// fragment manager rather than a child manager.
				ft = getActivity().getSupportFragmentManager().beginTransaction();
				mCurrentFragment = index;
				ft.replace(R.id.lmf_fragment, fragment);
				mFragments.put(index, fragment);
				ft.commit();
			}
		}
	}
}
