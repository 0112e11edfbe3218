/*
 * Shown after a binding attempt fails. Confirm returns RESULT_OK and closes, which
 * AddLockerProgressActivity, using request code 3841, treats as a request to restart binding. Back
 * does not close the screen directly but opens a quit dialog whose buttons are handled by
 * QuitDialogCallback.
 */
package cn.lorbevio.locker.bind;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;

public class AddLockerFailedActivity extends BaseActivity {

    private void showQuitDialog() {
        DialogBuilder builder = new DialogBuilder(AddLockerFailedActivity.this);
        builder.setContent(R.string.bind_quit_hint);
        builder.setNegativeText(R.string.cancel);
        builder.setPositiveText(R.string.confirm);
        builder.setCallback(new QuitDialogCallback(this));

        builder.show();
    }

    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_locker_failed_title);
        setContentView(R.layout.activity_add_locker_failed_hint);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

    }
}
