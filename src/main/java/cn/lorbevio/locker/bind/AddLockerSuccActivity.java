/*
 * Screen confirming that the lock was bound, shown under the success title. The confirm button
 * just closes it.
 */
package cn.lorbevio.locker.bind;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

/**
 * The lock was bound; OK closes the screen.
 */
public class AddLockerSuccActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_locker_succ_title);
        // The layout must be set before findViewById, which searches it.
        setContentView(R.layout.activity_add_locker_succ);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
