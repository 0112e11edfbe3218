/*
 * Hosts NewBlePwdFragment for the key named by "PARAM_KEY_ID", reusing the member-manager layout
 * as its container. The fragment is added only when that id resolves to a stored key; otherwise
 * the layout shows with its container left empty.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class NewBlePeriodPwdActivity extends BaseActivity {

    private String mKeyId;
    private Key mKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read from the nested "extra" bundle, not from top-level intent extras, so a
        // missing bundle leaves mKeyId null and init is skipped.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_newble_member_manager);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }

    private void init() {
        NewBlePwdFragment fragment = new NewBlePwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKeyId);
        fragment.setArguments(bundle);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment != null) {
            transaction.replace(R.id.fragment, fragment);
        }
        transaction.commit();
    }
}
