/*
 * Shows a user's keys as a two-group list, with owner keys (type 1) first and all other keys after
 * them, and picks a top, middle or bottom row layout from each row's place in its group so each
 * group is drawn as one block. A "frequently used" key id is kept in the field
 * mFrequentlyUsedKeyId and under the preference PARAM_FREQUENTLY_USED_LOCKER. In choice mode,
 * tapping an F1 row toggles that id and redraws the checkboxes; otherwise a tap opens the screen
 * for the key's locker type. setFrequentlyUsedLocker saves the chosen id and sends it to the
 * server.
 */
package cn.lorbevio.locker.first.locker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.first.MainActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.UnlockActivity;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.Constants;

import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class LockerListAdapter extends BaseAdapter {

    /**
     * Keys with getType() == 1 go here and are shown first; all other keys go to mNormalKeys.
     */
    private ArrayList<Key> mOwnerKeys = new ArrayList<Key>();
    private ArrayList<Key> mNormalKeys = new ArrayList<Key>();
    /**
     * Set by getView to the row being bound, and read only while a new row view is being inflated.
     */
    Key mkey;
    /**
     * Cached list sizes that getCount, getItem and getItemViewType use; addKeys and reset keep
     * them in step with the lists.
     */
    private int mOwnerSize;
    private int mNormalSize;

    private Context mContext;
    private int mRippleColor;

    /**
     * getViewTypeCount returns 3, so ListView recycles each of these layouts only into rows of the
     * same type.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_MIDDLE = 1;
    private static final int TYPE_BOTTOM = 2;

    private boolean mChoiceMode = false;

    /**
     * Null or empty means no key is chosen; compared with Key.getKeyId() to check rows.
     */
    private String mFrequentlyUsedKeyId = null;

    public LockerListAdapter(Context context) {
        this(context, false);
    }

    public LockerListAdapter(Context context, boolean choiceMode) {
        mContext = context;
        mRippleColor = ResourceUtils.getColor(R.color.ripple_color);
        mChoiceMode = choiceMode;

        // Default null, so getView can still seed the value from a key flagged "Y" when nothing is
        // saved yet.
        mFrequentlyUsedKeyId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", null);
    }

    /**
     * Appends without removing duplicates; call reset first to replace the list.
     */
    public void addKeys(List<Key> keys) {
        if (keys != null) {
            for (Key key : keys) {
                if (key.getType() == 1) {
                    mOwnerKeys.add(key);
                } else {
                    mNormalKeys.add(key);
                }
            }
        }
        mOwnerSize = mOwnerKeys.size();
        mNormalSize = mNormalKeys.size();
        notifyDataSetChanged();
    }

    /**
     * 处理默认配置
     */
    public void refresh() {
        // The "" default keeps equals from running on null; the adapter redraws only when the
        // saved id changed.
        String newKeyId = PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", "");
        if (!newKeyId.equals(mFrequentlyUsedKeyId)) {
            mFrequentlyUsedKeyId = newKeyId;
            notifyDataSetChanged();
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the list shows the cleared state only after a later
     * addKeys or notify.
     */
    public void reset() {
        mOwnerKeys.clear();
        mNormalKeys.clear();
        mOwnerSize = 0;
        mNormalSize = 0;
    }

    @Override
    public int getCount() {
        return mOwnerSize + mNormalSize;
    }

    @Override
    public Key getItem(int position) {
        // Maps a flat position onto the two lists, e.g. with 2 owner and 3 normal keys, positions
        // 0-1 read mOwnerKeys and 2-4 read mNormalKeys[position-2]; anything else returns null.
        if (position >= 0 && position < mOwnerSize) {
            return mOwnerKeys.get(position);
        } else if (position >= mOwnerSize && position < mOwnerSize + mNormalSize) {
            return mNormalKeys.get(position - mOwnerSize);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // BOTTOM is tested before TOP, so a group of one row gets the bottom layout. With 2 owner
        // and 3 normal keys the rows are TOP, BOTTOM, TOP, MIDDLE, BOTTOM; with no owner keys,
        // mOwnerSize-1 is -1 and never matches.
        if (position == (mOwnerSize - 1) || position == (getCount() - 1)) {
            return TYPE_BOTTOM;
        }
        if (position == 0 || position == mOwnerSize) {
            return TYPE_TOP;
        }
        return TYPE_MIDDLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        mkey = getItem(position);
        final View clickView;
        ViewHolder holder;

        // A row view is built and its click listener bound only once; recycled views reuse both
        // through the ViewHolder tag.
        if (convertView == null) {
            int layout = R.layout.activity_first_locker_list_item_middle;
            switch (type) {
                case TYPE_TOP:
                    layout = R.layout.activity_first_locker_list_item_top;
                    break;
                case TYPE_MIDDLE:
                    break;
                case TYPE_BOTTOM:
                    layout = R.layout.activity_first_locker_list_item_bottom;
                    break;
            }

            convertView = View.inflate(mContext, layout, null);

            holder = new ViewHolder();
            holder.lockerName = (TextView) convertView.findViewById(R.id.one_locker_name);

            holder.frequentlyUsedHintIcon = convertView.findViewById(R.id.frequently_used_hint_icon);

            holder.lockerManagerHintIcon = convertView.findViewById(R.id.one_locker_manager_icon);
            holder.lockerManagerHintText = convertView.findViewById(R.id.one_locker_manager_text);

            // In choice mode the checkbox replaces the right arrow for selecting.
            if (mChoiceMode) {
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.selected_checkbox);
                holder.checkbox.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.right_arrow_hint_icon).setVisibility(View.INVISIBLE);
            }
            ViewUtils.applyRippleEffect(convertView.findViewById(R.id.item_area), mRippleColor);
            convertView.setTag(holder);
            PlatformUtils.applyFonts(mContext, convertView);
            clickView = convertView;
            // Seeding happens only when a view is inflated and no id was loaded, and the value is
            // also written to preferences.
            String flag = mkey.getDefaultFlag();
            if (flag != null && flag.equals("Y")) {
                if (mFrequentlyUsedKeyId == null) {
                    mFrequentlyUsedKeyId = mkey.getLockerId();
                    PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", mkey.getLockerId());
                }
            }
            // The key flagged "Y" is not opened here: the list screen opens its home by type
            // (autoOpenDefaultKey).

            convertView.findViewById(R.id.item_area).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's position is rewritten on each bind, so a recycled view acts on
                    // the row it now shows.
                    ViewHolder holder = (ViewHolder) clickView.getTag();
                    if (mChoiceMode) {

                        Key key = getItem(holder.position);
                        LogUtils.d("" + key.getLockerType());
                        // Only F1 lockers can be chosen: tapping the chosen key clears it, and
                        // tapping another key selects it. BLE lockers only show a toast.
                        if (key.getLockerType() == Constants.LOCKER_TYPE_F1) {
                            if (key.getKeyId().equals(mFrequentlyUsedKeyId)) {
                                mFrequentlyUsedKeyId = null;
                            } else {
                                mFrequentlyUsedKeyId = key.getKeyId();
                            }
                            notifyDataSetChanged();
                        }
                        if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                            Toast.makeText(GoPlusApplication.getApplication(), R.string.locker_adapter, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startLockerActivity(getItem(holder.position));
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must run on every bind, since the click listener reads this position.
        holder.position = position;

        Key key = getItem(position);
        if (key != null) {
            String comment = key.getLockerComment();
            // Uses the locker number when no comment is set.
            if (TextUtils.isEmpty(comment)) {
                holder.lockerName.setText(key.getLockerNo());
            } else {
                holder.lockerName.setText(comment);
            }

            // The manager icon and text are shown only for owner keys, and are reset on each bind
            // because views are recycled.
            if (key.getType() == 1) {
                holder.lockerManagerHintIcon.setVisibility(View.VISIBLE);
                holder.lockerManagerHintText.setVisibility(View.VISIBLE);
            } else {
                holder.lockerManagerHintIcon.setVisibility(View.INVISIBLE);
                holder.lockerManagerHintText.setVisibility(View.INVISIBLE);
            }
        }

        // When a group has one row, that row is also the group's top, so it gets the full top
        // divider instead of the light one, e.g. the first row with one owner key, or the last row
        // with one normal key.
        if (type == TYPE_BOTTOM) {
            if (position == 0 && mOwnerSize == 1) {// 仅有一个所有者锁
                convertView.findViewById(R.id.top_horizontal_divider).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.top_horizontal_light_divider).setVisibility(View.GONE);
            } else if (mNormalSize == 1 && position == (getCount() - 1)) {// 仅有一个普通锁
                convertView.findViewById(R.id.top_horizontal_divider).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.top_horizontal_light_divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.top_horizontal_divider).setVisibility(View.GONE);
                convertView.findViewById(R.id.top_horizontal_light_divider).setVisibility(View.VISIBLE);
            }
        }
        // The choice mode checkbox and the normal mode hint icon both show whether this row's key
        // id equals the chosen id.
        if (mChoiceMode) {
            holder.checkbox.setChecked(key.getKeyId().equals(mFrequentlyUsedKeyId));
        } else {
            holder.frequentlyUsedHintIcon.setVisibility(key.getKeyId().equals(mFrequentlyUsedKeyId) ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }


    /**
     * Both bundle entries go to every target screen; a null key opens nothing.
     */
    private void startLockerActivity(Key key) {
        if (key != null) {
            short lockKind = key.getLockerType();
            String keyId = key.getKeyId();
            Bundle b = new Bundle();
            b.putString("PARAM_KEY_ID", keyId);
            b.putBoolean("PARAM_NORMAL_MODE", true);
            // Locker type 0x01 opens UnlockActivity through the application context and saves the
            // locker power first. Other types open their home: 22 F2, 21 F1s, 16 F1, else newble.
            if (lockKind == Constants.LOCKER_TYPE_BLE) {
                // The key's power is saved under the preference "power" before the unlock screen
                // starts.
                PreferenceUtils.setInt("power", key.getLockerPower());
                b.putString("TestCmdActivity.PARAM_KEY_ID", key.getKeyId());
                PlatformUtils.startActivity(GoPlusApplication.getApplication(), UnlockActivity.class, "UnlockActivity.ACTION_MANUAL_UNLOCK", b);
            } else if (lockKind == Constants.LOCKER_TYPE_F2) {
                PlatformUtils.startActivity(mContext, F2MainActivity.class, b);
            } else if (lockKind == Constants.LOCKER_TYPE_F1S) {
                PlatformUtils.startActivity(mContext, F1sMainActivity.class, b);
            } else if (lockKind == Constants.LOCKER_TYPE_F1) {
                PlatformUtils.startActivity(mContext, MainActivity.class, b);
            } else {
                PlatformUtils.startActivity(mContext, cn.lorbevio.locker.newble.MainActivity.class, b);
            }
        }
    }

    /**
     * Holds a row's views and the position it was last bound to.
     */
    class ViewHolder {
        int position = -1;
        TextView lockerName;
        View lockerManagerHintIcon;
        View lockerManagerHintText;
        View frequentlyUsedHintIcon;
        CheckBox checkbox;
    }

    /**
     * The key id chosen in choice mode, or null/empty when none is.
     */
    public String getSelectedId() {
        return mFrequentlyUsedKeyId;
    }

    /**
     * Sets the chosen id from outside and redraws, without saving it.
     */
    public void setSelectedId(String id) {
        mFrequentlyUsedKeyId = id;
        notifyDataSetChanged();
    }

    /**
     * op_type is "1" when no key is chosen and "0" when one is. The chosen id is saved to
     * preferences, then sent as lock_id, and mDistributeCallback reports the result with a toast.
     */
    public void setFrequentlyUsedLocker() {
        String type;
        if (mFrequentlyUsedKeyId == null || mFrequentlyUsedKeyId.isEmpty()) {
            // 不进行默认配置
            type = "1";
            PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", "");
        } else {
            // 配置
            type = "0";
        }
        PreferenceUtils.setString("PARAM_FREQUENTLY_USED_LOCKER", mFrequentlyUsedKeyId);

        String url = Urls.SETTING_COMMON_LOCK;

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("lock_id", mFrequentlyUsedKeyId);
        params.addQueryStringParameter("op_type", type);// 0常用，1不是常用
        NetworkUtils.requestUrl(url, params, mDistributeCallback);
    }

    private NetworkUtils.NetworkCallback mDistributeCallback = new NetworkUtils.NetworkCallback() {
        @Override
        public void onSucc(String result) {
            Response response = new Response(result);
            String rtlCode = response.getReturnCode();
            // The return code "HH0000" counts as success; any other code shows the server's error
            // message.
            if ("HH0000".equalsIgnoreCase(rtlCode)) {
                Toast.makeText(GoPlusApplication.getApplication(), "设置成功", Toast.LENGTH_SHORT).show();
            } else {
                String error = response.getErrorMsg();
                Toast.makeText(GoPlusApplication.getApplication(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onfailed(String msg) {
            // Called when the request itself fails, not when the server rejects it.
            Toast.makeText(GoPlusApplication.getApplication(), "添加失败，请检查网络是否畅通", Toast.LENGTH_SHORT).show();
        }
    };
}
