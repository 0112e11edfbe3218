package cn.lorbevio.locker.newble.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;

/**
 * Confirmation screen shown before LockerRemoveActivity. It passes on the "extra" bundle from its
 * own intent.
 */
public class LockerRemoveHintActivity extends BaseActivity {
    private View mConfirm;

    public void init() {
        mConfirm = findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with request code 1; its result comes back in onActivityResult.
                ActivityUtils.launch(LockerRemoveHintActivity.this, LockerRemoveActivity.class, getIntent().getBundleExtra("extra"), 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed back to the caller. Any other outcome leaves the default
        // result, and this screen closes either way.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_remove_hint);
        setTitle(R.string.locker_remove);
        init();
    }
}
