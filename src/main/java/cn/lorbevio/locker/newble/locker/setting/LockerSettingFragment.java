/*
 * Shows a lock's number and comment and a column of setting rows, each opening its own screen for
 * the key in the PARAM_KEY_ID argument. The key is looked up on every resume, which also fills the
 * header and switches the owner-only rows against the quit row. One listener routes taps by view
 * id. Quitting is done here by a server request; afterwards the local key and the frequently used
 * lock mark are cleared, and the lock list replaces this screen.
 */
package cn.lorbevio.locker.newble.locker.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.setting.DeleteLockerActivity;
import cn.lorbevio.locker.locker.setting.LockerDeleteAllActivity;
import cn.lorbevio.locker.locker.setting.LockerHelpActivity;
import cn.lorbevio.locker.locker.setting.LockerSetAddressActivity;
import cn.lorbevio.locker.locker.setting.LockerSetCommentActivity;
import cn.lorbevio.locker.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.locker.setting.UpdateFirmwareActivity;

import org.xutils.http.RequestParams;

/**
 * Lock settings of a newble lock, shown as the third tab of newble.MainActivity and inside
 * NewLockerSettingActivity. The owner (key type 1) may upgrade the firmware, clear the passwords
 * and delete the lock; a member may only quit it. Deleting answers request code 1, which both
 * hosts read as "the lock is gone".
 */
public class LockerSettingFragment extends BaseFragment {

    /**
     * The request code for DeleteLockerActivity. It is passed to startActivityForResult together
     * with the host activity, not this fragment.
     */
    public static final int REQUEST_DELETE_LOCKER = 1;

    private View rootView;
    private String keyId;
    private Key key;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and kept; the arguments and listeners are read and set again on every
        // creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_newble_locker_setting, container, false);
        }
        if (getArguments() != null) {
            keyId = getArguments().getString("PARAM_KEY_ID");
        }
        // Every id here must also have a case in clickListener; a row listed here without a case
        // does nothing when tapped.
        int[] items = {R.id.nfragment_locker_setting_name, R.id.nfragment_locker_setting_address,
                R.id.nfragment_locker_setting_house_no, R.id.nfragment_locker_setting_sync_time,
                R.id.nfragment_locker_setting_delete_all, R.id.nfragment_locker_setting_upgrade,
                R.id.nfragment_locker_setting_alarm_help, R.id.nfragment_locker_setting_delete_locker,
                R.id.nfragment_locker_setting_quit};
        for (int item : items) {
            rootView.findViewById(item).setOnClickListener(clickListener);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so the header and the owner rows follow the key that KeyManager
        // holds now. If the key is gone, the views keep their last state and taps are ignored.
        key = KeyManager.getInstance().getKeyById(keyId);
        if (key == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.locker_no)).setText(key.getLockerNo());
        ((TextView) rootView.findViewById(R.id.locker_comment)).setText(key.getLockerComment());
        // Example: a type 2 key hides upgrade, delete-all and delete, and shows quit; a type 1 key
        // shows those three and hides quit.
        boolean owner = key.getType() == 1;
        int ownerOnly = owner ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.nfragment_locker_setting_upgrade).setVisibility(ownerOnly);
        rootView.findViewById(R.id.nfragment_locker_setting_delete_all).setVisibility(ownerOnly);
        rootView.findViewById(R.id.nfragment_locker_setting_delete_locker).setVisibility(ownerOnly);
        rootView.findViewById(R.id.nfragment_locker_setting_quit).setVisibility(owner ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // key is null until the first onResume finds it, and isAdded ignores taps that arrive
            // after detach.
            if (key == null || !isAdded()) {
                return;
            }
            Bundle bundle = new Bundle();
            // Unlike the home tab, no PARAM_LOCKER_ID is sent; target screens get only the key id
            // and the newble marker.
            bundle.putString("PARAM_KEY_ID", keyId);
            bundle.putBoolean("is_new_ble", true);
            switch (v.getId()) {
                case R.id.nfragment_locker_setting_name:
                    ActivityUtils.startActivity(getActivity(), LockerSetCommentActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_address:
                    ActivityUtils.startActivity(getActivity(), LockerSetAddressActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_house_no:
                    ActivityUtils.startActivity(getActivity(), LockerSetRoomNoActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_sync_time:
                    ActivityUtils.startActivity(getActivity(), SyncTimeActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_delete_all:
                    ActivityUtils.startActivity(getActivity(), LockerDeleteAllActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_upgrade:
                    ActivityUtils.startActivity(getActivity(), UpdateFirmwareActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_alarm_help:
                    ActivityUtils.startActivity(getActivity(), LockerHelpActivity.class, bundle);
                    break;
                case R.id.nfragment_locker_setting_delete_locker:
                    ActivityUtils.startActivityForResult(getActivity(), DeleteLockerActivity.class, bundle,
                            REQUEST_DELETE_LOCKER);
                    break;
                case R.id.nfragment_locker_setting_quit:
                    quitLocker();
                    break;
            }
        }
    };

    /**
     * A member leaves the lock: the server drops the member's key, the key is removed here and
     * the lock list opens.
     */
    private void quitLocker() {
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.QUIT_LOCK);
        // The server identifies the lock by its lock id, not by the key id.
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The progress dialog is closed first, even when the fragment has already been
                // detached.
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if (!isAdded()) {
                    return;
                }
                // A refused quit shows the server's message and keeps the key.
                if (!"HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    showDialog(response.getErrorMsg());
                    return;
                }
                // If this lock was the remembered frequently used one, that mark is cleared so it
                // no longer points at a removed key.
                if (key.getLockerId().equals(PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", ""))) {
                    PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
                }
                KeyManager.getInstance().deleteKey(keyId);
                // Writes 1 under the lock list's update key after the local key is deleted.
                PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);
                showDialog(getString(R.string.quit_locker_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismissal may come after the fragment has lost its activity; the
                        // lock list opens and the host finishes only if the activity is still
                        // there.
                        if (getActivity() != null) {
                            ActivityUtils.startActivity(getActivity(), LockerListActivity.class);
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                // Any run of this callback while the fragment is attached shows the network error;
                // the progress dialog is closed first in every case.
                if (isAdded()) {
                    showDialog(getString(R.string.network_error));
                }
            }
        });
    }
}
