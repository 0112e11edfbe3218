/*
 * Shows a screen with three buttons for one key, whose id is read from the extras. The first
 * button opens the Wi-Fi lead page with that key id and closes this screen. The second returns to
 * MainActivity, the third closes this screen, and the back and home actions also lead to
 * MainActivity.
 */
package cn.lorbevio.locker.old.locker.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.base.utils.PlatformUtils;

public class LockerWifiPageActivity extends OldBaseActivity {
    /**
     * Extra names that carry the class name as a prefix; onCreate reads KEY_ID and KEY_TYPE from
     * getExtra().
     */
    public static final String KEY_ID = "LockerWifiPageActivity.PARAM_KEY_ID";
    public static final String KEY_PAGE_ID = "LockerWifiPageActivity.KEY_PAGE_ID";
    public static final String KEY_TYPE = "LockerWifiPageActivity.PARAM_KEY_TYPE";
    public static final String LOCK_NO = "LockerWifiPageActivity.LOCK_NO";

    private Button mAddWifi;
    private Button mLockListSubmit;
    private Button mLockSetting;

    private String mKeyId;
    private int mKeyType;
    String mLockNo;

    /**
     * Wires the buttons, which use mKeyId from onCreate; it is null when no extras were passed.
     */
    public void init() {
        Bundle data = new Bundle();
        data.putString("PARAM_KEY_ID", mKeyId);
        mAddWifi = (Button) findViewById(R.id.btnbout);
        mLockListSubmit = (Button) findViewById(R.id.btnsubmit);
        mLockSetting = (Button) findViewById(R.id.btnabouts);

        mAddWifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Forwarded under the plain "PARAM_KEY_ID" name rather than KEY_ID. Finishing
                // means back from the next page will not return here.
                b.putString("PARAM_KEY_ID", mKeyId);
                PlatformUtils.startActivity(LockerWifiPageActivity.this, WifilLeadPageActivity.class, b);
                finish();
            }
        });
        mLockListSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(LockerWifiPageActivity.this, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in
                // the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        mLockSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("PARAM_KEY_ID", mKeyId);
                data.putString(KEY_PAGE_ID, "1");
                data.putBoolean("PARAM_NORMAL_MODE", true);
                data.putSerializable(LOCK_NO, mLockNo);
                finish();
            }
        });
    }

    /**
     * Instead of a plain pop, back opens MainActivity with CLEAR_TOP and then finishes this
     * screen.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.str_lock_list));
        setContentView(R.layout.lock_list);
        Bundle param = getExtra();
        if (param != null) {
            mKeyId = param.getString(KEY_ID);
            mKeyType = param.getInt(KEY_TYPE);
        }
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow acts like back; the event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
