/*
 * Shows the account passed in the extras, plus the current phone and nickname from AccountManager.
 * Tapping the phone opens NewPhoneActivity and tapping the name opens ChangeNameActivity. The
 * nickname is read again in onResume, so it shows a change made on the name screen once the user
 * returns.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * 个人设置
 * 
 */
public class PersonalSettingActivity extends BaseActivity
{
    TextView changeNameView;
    private OnClickListener userPhoneListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Writes the current phone into this screen's extras as OLD_CODE and forwards the same
            // bundle, so getExtra must not return null.
            getExtra().putString("OLD_CODE", AccountManager.getUserPhone());
            showActivity(NewPhoneActivity.class, getExtra());
        }
    };
    private OnClickListener changeNameListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showActivity(ChangeNameActivity.class);
        }
    };
    
    public void initViews()
    {
        Bundle args = getExtra();
        // The extras must be present; the literal key matches the one NewUserPhoneActivity writes.
        String account = args.getString("PersonalSettingActivity.PARAM_ACCOUNT");
        TextView userPhoneView = (TextView) findViewById(R.id.userphone);
        TextView accountView = (TextView) findViewById(R.id.account);
        changeNameView = (TextView) findViewById(R.id.changename);
        accountView.setText(account);
        userPhoneView.setText(AccountManager.getUserPhone());
        userPhoneView.setOnClickListener(userPhoneListener);
        changeNameView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The name screen receives this screen's extras unchanged.
                showActivity(ChangeNameActivity.class, getExtra());
            }
        });
    }

    ResponseCallback  callback = new ResponseCallback()
    {
        @Override
        public void onCallback(int what, int result, Object ret)
        {
            dismissProgressDialog();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persional_setting);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();
		setTitle(R.string.personal_center_activity_personal_setting);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // changeNameView is set in initViews during onCreate, which runs before the first
        // onResume.
        changeNameView.setText(AccountManager.getNickname());
    }
    
}
