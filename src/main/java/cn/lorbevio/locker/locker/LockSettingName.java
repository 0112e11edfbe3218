/*
 * Screen with a name input and a submit button for one key. onCreate finds the key by the
 * PARAM_KEY_ID extra. Only when the key exists does initViews bind the input, attach the submit
 * listener and draw the header from that key.
 */
package cn.lorbevio.locker.locker;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.utils.HeaderUtils;

public class LockSettingName extends BaseActivity{
    String keyId;
    EditText nameInput;
    Key key;
    private Button submitButton;

    private View.OnClickListener submitListener = new SubmitClickListener(this);

    ResponseCallback nameCallback = new NameCallback(this);

    public void initViews(){
        nameInput = (EditText) findViewById(R.id.changename);
        submitButton = (Button)findViewById(R.id.submit);
        submitButton.setOnClickListener(submitListener);

        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_lock_name);
        setTitle(R.string.lock_setting_lock_name_title);
        Bundle params = getExtra();
        if(params!=null){
            keyId = params.getString("PARAM_KEY_ID");
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        // With a missing or unknown key id, the layout stays unwired: no submit listener is set
        // and no header is applied.
        if(key!=null){
            initViews();
        }
    }
}
