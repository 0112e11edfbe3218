/*
 * Hosts LockerMemeberManagerFragment in fm_container and passes it the PARAM_KEY_ID read from the
 * "extra" bundle of the launching intent. The fragment is added only when that id resolves to a
 * Key through KeyManager. Otherwise the layout stays empty.
 */
package cn.lorbevio.locker.old.locker.member;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;

public class FirstMemberOrCardManagerActivity extends OldBaseActivity {

    private String mKeyId;
    private Key mKey;

    private void init() {
        Fragment fragment;
        fragment = new LockerMemeberManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKeyId);
        fragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace puts this fragment in place of anything already in fm_container. The key id is
        // passed again so the fragment can look the key up itself.
        ft.replace(R.id.fm_container, fragment);

        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (null != bundle) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_f0_door_manager_old);
        // An empty or missing key id, or one that KeyManager cannot resolve, leaves mKey null, so
        // init is skipped.
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
        }
    }


}
