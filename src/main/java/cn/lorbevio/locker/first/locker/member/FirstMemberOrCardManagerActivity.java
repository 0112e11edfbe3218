/*
 * Hosts LockerMemeberManagerFragment for one key. onCreate reads "PARAM_KEY_ID" from the "extra"
 * bundle, looks up the Key, and adds the fragment only when the key is found.
 */
package cn.lorbevio.locker.first.locker.member;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.first.member.LockerMemeberManagerFragment;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class FirstMemberOrCardManagerActivity extends BaseActivity {
    private String keyId;
    private Key key;

    /**
     * Hosts LockerMemeberManagerFragment in R.id.fragment, passing keyId under "PARAM_KEY_ID".
     */
    private void showFragment() {
        LockerMemeberManagerFragment fragment = new LockerMemeberManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", keyId);
        fragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is constructed just above, so this check always passes and replace always
        // runs.
        if (fragment != null) {
            ft.replace(R.id.fragment, fragment);
        }
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_newble_member_manager);
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        // With a missing keyId or an unknown key, the layout is shown without the fragment.
        if (key != null) {
            showFragment();
        }
    }
}
