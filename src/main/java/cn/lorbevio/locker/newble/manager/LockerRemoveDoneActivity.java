/*
 * Shows the result of a lock hand-over: it lays out the done screen, fills the organisation and
 * detail labels from the launch extras under PARAM_ORG and PARAM_DETAIL, and closes when confirm
 * is tapped.
 */
package cn.lorbevio.locker.newble.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

/**
 * Shown once a lock was handed over: to whom (the organisation) and where; the button closes it.
 */
public class LockerRemoveDoneActivity extends BaseActivity {
    public static final String PARAM_ORG = "LockerRemoveDoneActivity.PARAM_ORG";
    public static final String PARAM_DETAIL = "LockerRemoveDoneActivity.PARAM_DETAIL";
    public static final String PARAM_KEY_OFFLINE = "LockerRemoveDoneActivity.PARAM_KEY_OFFLINE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_remove_done);
        Bundle extra = getExtra();
        // With no extras the two labels keep the layout's own text; a missing key gives null from
        // getString, which a TextView shows as empty.
        if (extra != null) {
            ((TextView) findViewById(R.id.remove_done_org)).setText(extra.getString(PARAM_ORG));
            ((TextView) findViewById(R.id.remove_done_detail)).setText(extra.getString(PARAM_DETAIL));
        }
        // Confirm only finishes this screen and sets no result.
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
