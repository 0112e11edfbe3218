/*
 * Runs two lock jobs that talk to the server through NetworkHttps. _doDeletePW fetches pending
 * delete commands for one lock, sends each to the lock over BLE one at a time, reports the
 * acknowledged ids back to the server, and blocks its caller until the outer request has
 * signalled. getKeyListByPage fetches one page of keys and passes them to KeyManager. The static
 * inGetKeyList flag keeps key-list requests from overlapping.
 */
package cn.lorbevio.locker.old.utils;

import android.text.TextUtils;

import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.utils.ByteUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xutils.http.RequestParams;

public class LockerHandler {
    /**
     * Set just before a key-list request is posted and cleared in both of its callbacks; while it
     * is set, further getKeyListByPage calls return at once.
     */
    private static boolean inGetKeyList = false;

    public final static String AUTH_MEMBER_QUIT_BROADCAST = "KEY_AUTH_QUIT_BROADCAST";
    public final static String KEY_DELETED = "KEY_DELETED";
    public final static String KEY_DELETED_OR_EXIT = "KEY_DELETED_OR_EXIT";
    public final static String KEY_UPDATE_BROADCAST = "KEY_UPDATE_BROADCAST";

    /**
     * The type value is passed to BleCmd.parseAck to read the lock's replies, and the outer waiter
     * holds the calling thread until one of the HTTP callbacks sets its signal.
     */
    public static void _doDeletePW(final short type, final BleService bleService, String deviceId) {
        String url = Urls.DELETE_CMD;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("lock_id", deviceId);

        final SyncWaiter awaitEvent = new SyncWaiter();
        NetworkHttps.postHttpRequest(params, new HttpCallback() {

            @Override
            public void onSuccess(String s) {
                Response response = new Response(s);
                // Only the exact code "HH0000" starts sending commands; any other code releases
                // the caller with false.
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        // Keyed by command id, so a repeated id keeps only its last command, and
                        // commands are sent in the table's own order, not the array's.
                        Hashtable<String, byte[]> datas = new Hashtable<>();
                        JSONArray jsonArray = response.getDatas().getJSONArray("data");
                        // A response without a data array means nothing is pending, so the call
                        // ends as a success.
                        if (jsonArray == null) {
                            awaitEvent.setSignal(true);
                            return;
                        }
                        for (int i = 0; i < jsonArray.size(); i++) {
                            // Each command_val is Base64 text, decoded here to the raw bytes
                            // written to the lock.
                            datas.put(jsonArray.getJSONObject(i).getString("id"), ByteUtils.base64Decode(jsonArray.getJSONObject(i).getString("command_val")));
                        }

                        // ids of the commands that the lock acknowledged within the timeout
                        ArrayList<String> ids = new ArrayList<>();
                        for (final String id : datas.keySet()) {
                            // A new waiter for each command keeps one command's reply from
                            // settling another.
                            final SyncWaiter waitEvent = new SyncWaiter();
                            BleInterface.send(bleService, datas.get(id), new BleCallback() {
                                @Override
                                public void onSendFinish(int i) {
                                    // A nonzero send status ends the wait for this command at once
                                    // as a failure, instead of waiting out the timeout.
                                    if (i != 0) {
                                        waitEvent.setSignal(false);
                                    }
                                }

                                @Override
                                public void onDataReceived(String deviceId, byte[] data) {
                                    BleCmdAck result = BleCmd.parseAck(type, data);
                                    // Only acks of command type 0x200E settle the wait, and status
                                    // 0 counts as accepted; other notifications are ignored.
                                    if (result != null && result.getCmdType() == 0x200E) {
                                        waitEvent.setSignal(result.getStatus() == 0);
                                    }
                                }
                            });

                            // Commands are awaited one after another, up to 30 seconds each, so
                            // three silent commands can hold this thread for about 90 seconds.
                            int waitResult = waitEvent.waitSignal(30 * 1000);
                            if (waitResult == 0) {
                                ids.add(id);
                            }
                        }
                        if (ids.size() > 0) {
                            String inidsStr = "";
                            for (String id : ids) {
                                inidsStr += id + ",";
                            }
                            // Drops the trailing comma, so ids a and b become "a,b" rather than
                            // "a,b,".
                            inidsStr = inidsStr.substring(0, inidsStr.length() - 1);
                            if (!TextUtils.isEmpty(inidsStr)) {
                                String url = Urls.DELETE_CMD_FEEDBACK;
                                RequestParams params = new RequestParams(url);
                                params.addQueryStringParameter("pwd_ids", inidsStr);
                                // Posted with no callback, so its outcome is not awaited and does
                                // not affect the signal.
                                NetworkHttps.postHttpRequest(params, null);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error is only printed; the caller is still released with true
                        // below.
                        e.printStackTrace();
                    }

                    awaitEvent.setSignal(true);
                } else {
                    awaitEvent.setSignal(false);
                }
            }

            @Override
            public void onFinished(String s) {
                // Also releases the outer waiter, so a request that ends without a successful
                // reply still lets the caller return.
                awaitEvent.setSignal(false);
            }
        });
        // The wait lasts until the request, including every command, has settled.
        awaitEvent.waitSignal(Integer.MAX_VALUE);
    }

    /**
     * Requests one page of up to 100 keys, with pageNum sent as current_page; the call returns
     * before the reply arrives.
     */
    public static void getKeyListByPage(final int pageNum) {
        if (inGetKeyList) {
            return;
        }

        inGetKeyList = true;

        String url = Urls.FETCH_KEY_LIST;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("current_page", "" + pageNum);
        params.addQueryStringParameter("page_size", "100");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                // Clearing the flag in both callbacks resets the guard whichever of them runs.
                inGetKeyList = false;
            }

            @Override
            public void onSuccess(String response) {
                Response resp = new Response(response);
                // The return code is compared here without regard to case.
                if ("HH0000".equalsIgnoreCase(resp.getReturnCode())) {
                    JSONObject datas = resp.getDatas();
                    if (datas != null) {
                        JSONObject keyList = datas.getJSONObject("data");
                        if (keyList != null) {
                            final int page_size = keyList.getIntValue("page_size");

                            JSONArray array = keyList.getJSONArray("rows");
                            // The rows array is parsed into Key objects and handed to the
                            // KeyManager singleton.
                            ArrayList<Key> keys = Key.parse(array);

                            KeyManager.getInstance().updateKeys(keys);
                        }
                    }
                }

                inGetKeyList = false;
            }
        });
    }


}
