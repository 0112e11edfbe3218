/*
 * Start screen for adding a lock: the start button's clicks go to StartAddClickListener.
 * sendAddLockerRequest posts an empty parameter set to the add-lock endpoint, and
 * AddLockerRequestCallback handles the reply. The lifecycle overrides only call through to the
 * base class.
 */
package cn.lorbevio.locker.bind;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;

public class AddLockerActivity extends BaseActivity {

    Button startButton = null;

    private View.OnClickListener startClickListener = new StartAddClickListener(this);

    private ResponseCallback requestListener = new AddLockerRequestCallback(this);

    public void sendAddLockerRequest() {
        // Uses a 20000 ms timeout instead of the plain request call.
        ApiClient.requestWithTimeout(ApiUrls.ADD_LOCKER, new com.lidroid.xutils.http.RequestParams(),
                requestListener, 20000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.bind_activity_title);

        setContentView(R.layout.activity_add_locker);

        startButton = findViewById(R.id.start_add);
        startButton.setOnClickListener(startClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
