package cn.lorbevio.locker.old.locker.setting;

import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;

/**
 * The transfer hint of the old lock settings: the same hint screen, whose confirm opens this
 * package's transfer screen (it posts with the signed-in G2 user's token).
 */
public class LockerRemoveHintActivity extends cn.lorbevio.locker.newble.locker.setting.LockerRemoveHintActivity {

	@Override
	public void initViews() {
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityUtils.startActivityForResult(LockerRemoveHintActivity.this, LockerRemoveActivity.class, getIntent()
						.getBundleExtra("extra"), 1);
			}
		});
	}
}
