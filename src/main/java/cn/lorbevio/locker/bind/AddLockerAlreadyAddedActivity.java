/*
 * Screen telling the user the lock was added before, shown under the add-failed title. Its one
 * action, the confirm button, closes it.
 */
package cn.lorbevio.locker.bind;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

/**
 * The lock had been added before; OK closes the screen.
 */
public class AddLockerAlreadyAddedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_locker_failed_title);
        // The layout must be set before findViewById, which would find nothing without it.
        setContentView(R.layout.activity_add_locker_already_added);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
