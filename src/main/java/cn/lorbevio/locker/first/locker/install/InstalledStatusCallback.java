/*
 * Handles the server's answer for one batch of lock numbers: it either moves them into the shown
 * list and the installed map, or puts them back in the pending queue, and clears them from the
 * in-flight set.
 */
package cn.lorbevio.locker.first.locker.install;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server's installed status of the queried lock numbers: status "00" or "99" is not
 * installed. Not installed locks are listed first; a failed query puts the numbers back to wait.
 */
class InstalledStatusCallback extends ResponseCallback {
    private final InstallLockerActivity activity;
    private final ArrayList<String> lockNos;

    InstalledStatusCallback(InstallLockerActivity activity, ArrayList<String> lockNos) {
        this.activity = activity;
        this.lockNos = lockNos;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        // With any other code the batch counts as unanswered, so its numbers go back into the
        // queue for the next periodic query rather than being lost.
        if ("HH0000".equals(response.getCode())) {
            JSONArray rows = response.getJson().getJSONArray("data");
            // A missing data array counts as an empty answer, and the batch still leaves the
            // in-flight set below.
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String lockNo = row.getString("lock_no");
                String status = row.getString("status");
                // Example: status "00" gives installed false, so the lock goes in at index 0;
                // status "01" gives true, so it goes at the end.
                boolean installed = !("00".equals(status) || "99".equals(status));
                if (installed) {
                    activity.scannedLockers.add(activity.lockerKeys.get(lockNo));
                } else {
                    activity.scannedLockers.add(0, activity.lockerKeys.get(lockNo));
                }
                activity.installedStatus.put(lockNo, installed);
            }
        } else {
            activity.pendingLockNos.addAll(lockNos);
        }
        activity.queriedLockNos.removeAll(lockNos);
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.lockerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailure(String msg) {
        // A network failure puts the whole batch back in the queue as well.
        activity.queriedLockNos.removeAll(lockNos);
        activity.pendingLockNos.addAll(lockNos);
    }
}
