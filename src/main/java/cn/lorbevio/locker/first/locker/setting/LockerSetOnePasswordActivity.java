/*
 * Shows a lock's one-time passwords in a pull-to-refresh list. onCreate resolves the key from the
 * PARAM_KEY_ID entry of the "extra" bundle, binds the views and requests the list. onResume
 * requests it again, so the first start issues two requests, each answered through
 * PasswordListCallback. updateEmptyState switches between the empty prompt and the list based on
 * the stored "listSize" preference.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class LockerSetOnePasswordActivity extends BaseActivity {

    private String lockerId;

    Key key;
    private View emptyStateView;
    private int rippleColor;
    PullToRefreshListView passwordList;
    private View addSendEmptyView;
    private View listAllView;
    private View addSubmitButton;
    LockerPasswdAdapter passwordAdapter = new LockerPasswdAdapter(this);

    /**
     * Asks the server for the first page of at most 100 passwords of this lock; key must be
     * non-null, which both callers check before calling.
     */
    final void requestPasswordList() {
        String url = ApiUrls.PASSWORD_LIST;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("current_page", "1");
        params.addBodyParameter("page_size", "100");
        params.addBodyParameter("lock_id", key.getLockerId());
        ApiClient.post(url, params, new PasswordListCallback(this));
    }

    public void bindViews() {
        passwordList = findViewById(R.id.list);
        addSubmitButton = findViewById(R.id.add_submit);
        addSendEmptyView = findViewById(R.id.add_send_empty);
        listAllView = findViewById(R.id.list_all);
        setTitle(getString(R.string.fetch_sms_one_passwd));
        rippleColor = getResources().getColor(R.color.ripple_color);
        emptyStateView = findViewById(R.id.send_isempty);
        // The view returned by ViewUtils.tint is the one stored and given the click listener.
        emptyStateView = ViewUtils.tint(emptyStateView, rippleColor);
        emptyStateView.setOnClickListener(new EmptyViewClickListener(this));
        addSubmitButton.setOnClickListener(new AddSubmitClickListener(this));
        passwordList.setAdapter(passwordAdapter);
        passwordList.setOnRefreshListener(new PasswordRefreshListener(this));
    }

    /**
     * Any stored size above zero shows the list and hides the empty prompt, e.g. listSize 3 shows
     * the list; zero, a negative value or a missing preference shows the prompt instead.
     */
    public void updateEmptyState() {
        int listSize = PreferenceUtils.getInt("listSize", 0);
        if (listSize > 0) {
            addSendEmptyView.setVisibility(View.GONE);
            listAllView.setVisibility(View.VISIBLE);
        } else {
            addSendEmptyView.setVisibility(View.VISIBLE);
            listAllView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_one_password);
        Bundle bundle = getIntent().getBundleExtra("extra");

        if (bundle != null) {
            lockerId = bundle.getString("PARAM_KEY_ID", null);
        }

        if (!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().getKey(lockerId);
        }

        if (key != null) {
            bindViews();
            requestPasswordList();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the one right after onCreate, so the list is refreshed
        // whenever the screen returns to the foreground.
        if (key != null) {
            requestPasswordList();
        }
    }
}
