/*
 * Takes a new phone number as the first step of rebinding. The number's format is checked, then
 * the number and the received OLD_CODE extra are passed on to NewUserPhoneActivity for a result. A
 * receiver for the ACTION_NAME broadcast lives from onCreate to onDestroy; when a broadcast
 * carries a non-empty CODE, it moves focus to the next button.
 */
package cn.lorbevio.locker.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;

public class NewPhoneActivity extends BaseActivity
{
    EditText phoneEdit;
    View nextView;
    /**
     * Read from the extras in onCreate; it stays null when there are none and is passed on
     * unchanged.
     */
    String oldCode;
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String code = intent.getStringExtra("CODE");
            if(!TextUtils.isEmpty(code))
            {
                nextView.requestFocus();
            }
        }

    };
    private OnClickListener nextListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validatePhone(true))
            {
                Bundle bundle = new Bundle();
                bundle.putString("NEW_PHONE", phoneEdit.getText().toString());
                bundle.putString("OLD_CODE", oldCode);
                showActivityForResult(NewUserPhoneActivity.class, bundle);
            }
        }
    };
    
    /**
     * isShowHint only decides whether a toast appears; the returned result is the same either way.
     */
    final boolean validatePhone(boolean isShowHint)
    {
        boolean ret = true;
        String userphone = phoneEdit.getText().toString();
        if (!StringUtils.isPhoneNumber(userphone))
        {
            if(isShowHint)
            {
                showToast(R.string.username_invalidation_hint);
            }
            ret = false;
        }
        return ret;
    }

    public void initViews()
    {
        phoneEdit = (EditText) findViewById(R.id.phone);
        nextView = findViewById(R.id.next);
        nextView.setOnClickListener(nextListener);
    }

    /**
     * 注册广播接收器
     */
    public void registerActionReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NAME");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone);
        setTitle(R.string.personal_center_activity_user_phone_title);
        initViews();
        // Registered after initViews so nextView exists before any broadcast can reach the
        // receiver.
        registerActionReceiver();
        Bundle bundle = getExtra();
        if(bundle != null)
        {
            oldCode = bundle.getString("OLD_CODE");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the single registration in onCreate.
        unregisterReceiver(receiver);
    }

}
