/*
 * Shows the details of one key, taken from the launch extras: owner or remark name, phone, and the
 * start and end of its validity. onCreate copies the extras into fields, looks up the matching Key
 * through KeyManager by the source key ID, then sets the layout and calls initViews. initViews
 * paints the header through HeaderUtils and fills the rows. The delete and password actions go
 * through confirmation dialogs whose listeners, like the callbacks held in fields, are built with
 * this activity. A result for request code 1 puts a new remark name into the owner row.
 */
package cn.lorbevio.locker.key;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.api.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyDetailsActivity extends BaseActivity {

    private View detailsView;
    private TextView ownerView;
    private TextView endTimeView;
    private TextView startTimeView;
    private TextView phoneView;

    View deleteView = null;

    /**
     * All filled from extras in onCreate. Each stays null or 0 when there are no extras, and then
     * both times are formatted from 0.
     */
    String sourceKeyId;
    Key key;
    int type;
    String lockMobile;
    String lockName;
    String lockerId;
    String lockerComment;
    String keyId;
    String recordId;
    String remarkUserName;

    long keyTime;
    long keyEndTime;

    /**
     * Black at alpha 16 of 255 (about 6%), passed to ViewUtils for the details row.
     */
    private int overlayColor = Color.argb(16, 0, 0, 0);

    ResponseCallback passwordCallback = new PasswordCallback(this);
    private View.OnClickListener deleteClickListener = new DeleteClickListener(this);

    ResponseCallback deleteCallback = new DeleteCallback(this);

    /**
     * Formats epoch milliseconds in the default time zone and locale, dropping seconds: in UTC,
     * 90061000 gives 1970-01-02 01:01. A new formatter is built on each call.
     */
    public static String formatTime(final long time) {
        Date date = new Date(time);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * setCancelable(false) keeps Back from dismissing the dialog, and the button choice goes to
     * PasswordDialogListener.
     */
    final void showPasswordDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitleRes(R.string.key_detail_password__dialog_title);
        builder.setMessageRes(R.string.key_detail_password_dialog_content);
        builder.setPositiveButton(R.string.confirm);
        builder.setNegativeButton(R.string.cancel);
        builder.setOnButtonClickListener(new PasswordDialogListener(this));
        builder.show();
    }

    /**
     * Same pattern as the password dialog, with DeleteDialogListener receiving the choice.
     */
    final void showDeleteDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitleRes(R.string.key_detail_delete_dialog_title);
        builder.setMessageRes(R.string.key_detail_delete_dialog_content);
        builder.setPositiveButton(R.string.confirm);
        builder.setNegativeButton(R.string.cancel);
        builder.setOnButtonClickListener(new DeleteDialogListener(this));
        builder.show();
    }

    /**
     * Needs setContentView to have run and reads the fields set in onCreate; key and type are
     * passed to HeaderUtils as they are.
     */
    public void initViews() {
        detailsView = findViewById(R.id.name_key_details);
        deleteView = findViewById(R.id.delete);
        deleteView.setOnClickListener(deleteClickListener);

        ownerView = (TextView) findViewById(R.id.owner);
        phoneView = (TextView) findViewById(R.id.phone);
        endTimeView = (TextView) findViewById(R.id.end_time);
        startTimeView = (TextView) findViewById(R.id.start_time);

        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key, type);
        // Only null falls back to the lock name; an empty remark name shows as an empty row.
        if (remarkUserName == null) {
            ownerView.setText(lockName);
        } else {
            ownerView.setText(remarkUserName);
        }
        phoneView.setText(lockMobile);
        final String keyStartTimeDisplay = formatTime(keyTime);
        final String keyEndTimeDisplay = formatTime(keyEndTime);
        startTimeView.setText(keyStartTimeDisplay);
        endTimeView.setText(keyEndTimeDisplay);

        ViewUtils.tint(detailsView, overlayColor);
        detailsView.setOnClickListener(new DetailsClickListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug("requestCode:" + requestCode);
        LogUtils.debug("resultCode:" + resultCode);
        if (data != null) {
            LogUtils.debug("data:" + data.getStringExtra("REMARK_USER_NAME"));
        }
        switch (requestCode) {
            case 1:
                if (data != null) {
                    final String remarkUserName = data.getStringExtra("REMARK_USER_NAME");
                    ownerView.setText(remarkUserName);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getExtra();
        if (extra != null) {
            remarkUserName = extra.getString("REMARK_USER_NAME");
            lockName = extra.getString("LOCK_NAME");
            lockerId = extra.getString("LOCKER_ID");
            recordId = extra.getString("ID");
            keyId = extra.getString("KEY_ID", null);
            sourceKeyId = extra.getString("KeyDetailsActivity.SOURCE_KEY_ID", null);
            // The lookup uses the source key ID, which is null when that extra is missing.
            key = KeyManager.getInstance().getKeyById(sourceKeyId);
            type = extra.getInt("TYPE");
            String name = extra.getString("LOCKER_NAME", null);
            keyTime = extra.getLong("KEY_TIME");
            keyEndTime = extra.getLong("KEY_END_TIME");
            lockMobile = extra.getString("LOCK_MOBILE");
            lockerComment = extra.getString("LOCKER_COMMENT");

            if (!TextUtils.isEmpty(name)) {
                setTitle(name);
            }

        }
        setTitle(R.string.unlock_enter_locker_detail);
        // The layout must be set before initViews, because all of its lookups read it.
        setContentView(R.layout.activity_key_details);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.activity_key_details_activity, menu);
        View mainMenuView = getLayoutInflater().inflate(R.layout.menu_textview_passwd, null);
        // The menu item's action view is replaced by a tinted text view. The click listener goes
        // on the view returned by tint, which is the one installed.
        View menuView = ViewUtils.tint(mainMenuView, Color.argb(16, 0, 0, 0));
        menu.findItem(R.id.menu_passwd).setActionView(menuView);
        menuView.setOnClickListener(new PasswordMenuClickListener(this));
        return true;
    }
}
