/*
 * Activity that only shows the add-locker guide layout when created, with no state or handlers.
 */
package cn.lorbevio.locker.first.locker;

import android.os.Bundle;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class AddLockerGuidePage extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_locker_guide_page);
	}

}
