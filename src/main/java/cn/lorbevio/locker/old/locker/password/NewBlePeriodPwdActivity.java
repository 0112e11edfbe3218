/*
 * Creates a periodic password by hosting NewBlePwdFragment in the fragment_warp container and
 * passing it the key id from the intent's "extra" bundle. The fragment is added only when
 * KeyManager finds the key; otherwise the container stays empty.
 */
package cn.lorbevio.locker.old.locker.password;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;

/**
*创建周期密码
*
*/
public class NewBlePeriodPwdActivity extends OldBaseActivity{
	private String mKeyId;
    private Key mKey;

    private void init() {
        //将fragment添加进来
        Fragment fragment = new NewBlePwdFragment();
        Bundle mBundle = new Bundle();
		mBundle.putString("PARAM_KEY_ID", mKeyId);
		fragment.setArguments(mBundle);

        // replace swaps out whatever fragment is already in the container, and commit schedules
        // the change rather than running it at once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_warp, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getIntent().getBundleExtra("extra");
        if(params != null) {
            mKeyId = params.getString("PARAM_KEY_ID");
        }

        // The layout must be set before init, because the transaction targets fragment_warp inside
        // it.
        setContentView(R.layout.activity_fragment_warp);
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        // The Key object only decides whether the fragment is added; the fragment receives the key
        // id, not the Key.
        if (mKey != null) {
            init();
        }

    }

}
