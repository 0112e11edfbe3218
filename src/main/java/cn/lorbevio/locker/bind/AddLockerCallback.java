package cn.lorbevio.locker.bind;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server added the lock: the key and time go to the lock next. A lock bound before
 * (U08010) is said so.
 */
class AddLockerCallback extends ResponseCallback {

    private static final String ALREADY_BOUND = "U08010";

    private final AddLockerSetNameActivity activity;

    AddLockerCallback(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            activity.startBleWork();
        } else if (ALREADY_BOUND.equalsIgnoreCase(response.getCode())) {
            activity.onAlreadyOwned();
        } else {
            activity.showAddError(response.getMessage());
        }
    }

    @Override
    public void onfailed(String msg) {
        activity.showAddError(activity.getString(R.string.network_exception));
    }
}
