/*
 * Drawer toggle for the start-side drawer whose toolbar navigation button can be switched off, and
 * which styles the drawer's views lazily. The first slide applies the app fonts and a ripple
 * effect on ImageViews once; later slides skip it.
 */
package cn.lorbevio.locker.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import cn.lorbevio.base.utils.PlatformUtils;

public class CustomDrawerToggle extends ActionBarDrawerToggle {
	
	private Activity mActivity;
	private DrawerLayout mDrawerLayout;
	
	private boolean mDrawerLayoutEnable = true;
	private boolean mInitFont = false;
	
	public CustomDrawerToggle(
			Activity activity,
			DrawerLayout drawerLayout,
			Toolbar toolbar,
			int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		// Replaces the toolbar's navigation click handling, so while navigation is disabled the
		// button does nothing.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDrawerLayoutEnable) {
					toggle();
				}
			}
		});
	}
	
	private void toggle() {
		// Checks visibility rather than fully open, so a drawer caught mid-slide is closed.
		if( mDrawerLayout.isDrawerVisible(Gravity.START) ) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}
	
	public void enableNavigation() {
		mDrawerLayoutEnable = true;
	}
	
	public void disableNavigation() {
		mDrawerLayoutEnable = false;
	}
	
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		super.onDrawerSlide(drawerView, slideOffset);
		// Runs once, on the first slide, so styling costs nothing until the drawer is first used.
		if( !mInitFont ) {
			PlatformUtils.applyFonts(mActivity, drawerView);
			Class<?>[] classes = {ImageView.class};
			PlatformUtils.applyRippleEffect(drawerView, classes);
			mInitFont = true;
		}
	}
	
	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
	}
}
