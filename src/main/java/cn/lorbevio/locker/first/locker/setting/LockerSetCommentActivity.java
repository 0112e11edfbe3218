/*
 * Lets the user edit the remark name of a lock. onCreate takes the PARAM_KEY_ID extra and looks
 * the key up in KeyManager. Only if a key is found does it bind the comment field, prefilled with
 * the key's current remark, and the save button, whose clicks go to SaveCommentClickListener;
 * commentUpdateListener is the ResponseCallback held for the update.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;

public class LockerSetCommentActivity extends BaseActivity {

    String lockerId;
    Key key;

    EditText commentInput;
    private View.OnClickListener saveClickListener = new SaveCommentClickListener(this);
    ResponseCallback commentUpdateListener = new CommentUpdateListener(this);

    View saveButton;

    private void bindViews() {
        commentInput = findViewById(R.id.lock_comment);
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(saveClickListener);
        if (key != null) {
            commentInput.setText(key.getLockerComment());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_set_comment);
        setTitle("设置门锁备注名");

        Bundle bundle = getExtra();
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_KEY_ID", null);
        }

        // An empty or missing id leaves key null, so no views are bound and the save button gets
        // no listener.
        if (!TextUtils.isEmpty(lockerId)) {
            key = KeyManager.getInstance().getKey(lockerId);
        }

        if (key != null) {
            bindViews();
        }
    }
}
