/*
 * Static helpers that connect the lock server with the Bluetooth lock. xUtils POST requests update
 * a lock's remark, refresh key details, report clock alignment and register a lock. Blocking
 * helpers send Bluetooth commands and wait on a SyncWaiter for the matching acknowledgement.
 * Password deletion uses both sides: delete commands fetched from the server go to the lock, and
 * the ids the lock acknowledged are posted back as feedback. Results reach callers through
 * KeyCallback or as the int status codes declared below, and the last methods map status values
 * and key fields to drawables and display names.
 */
package cn.lorbevio.locker.old.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetTimeAck;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.member.AuthMemberBean;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xutils.http.RequestParams;

public class LockerUtils {
    public static final int STATUS_SUCC = 0; // 成功
    public static final int STATUS_FAILED = 1; // 失效（密码无效、过期）
    public static final int STATUS_TIMEOUT = 2; // 超时
    public static final int STATUS_NOT_FOUND_DEVICE = 2; // 找不到设备
    public static final int STATUS_DEVICE_CONNECT_FAILED = 3; // 设备连接失败
    public static final int STATUS_DEVICE_INIT_FAILED = 4; // 初始化指令发送失败
    public static final int STATUS_SEND_CMD_FAILED = 5; // 发送开锁指令失败
    public static final int STATUS_SEND_CMD_TIMEOUT = 6; // 发送开锁指令超时
    public static final int STATUS_LOCKER_NO_RESPONSE = 7; // 锁无响应
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_GET_CMD_FAILED = 8; // 获取开锁指令失败
    /**
     * The unlock results reuse the same numbers as STATUS_SUCC and STATUS_FAILED, 0 and 1, so the
     * two sets can be compared interchangeably.
     */
    public static final int STATUS_UNLOCK_SUCC = 0;
    public static final int STATUS_UNLOCK_FAILED = 1;
    /**
     * Network status strings compared by getWifiDrawableId and getF1WifiDrawableId.
     */
    public static final String COMU_OK = "00";
    public static final String COMU_NOT_CONNECT = "01";
    public static final String LOCK_STATUS_UNLOCK = "1"; // 开锁
    public static final String LOCK_STATUS_LOCK = "0"; // 关锁
    public static final int TYPE_BLE_LOCKER = 0x0100; // 使用的蓝牙锁协议
    private long startTime;

    /**
     * Posts the new remark for the given lock id with op_type 0. Only a return code of HH0000,
     * compared ignoring case, leads to onSucc, which receives null because this overload holds no
     * Key. A null callback is allowed and simply suppresses all reporting.
     */
    public static void updateLockerComment(String keyId, String remarkName, final KeyCallback callback) {
        RequestParams requestParams = new RequestParams(Urls.UPDATE_LOCK_INFO);
        requestParams.addQueryStringParameter("remark_name", remarkName);
        requestParams.addQueryStringParameter("lock_id", keyId);
        requestParams.addBodyParameter("op_type","0");
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    if (callback != null) {
                        callback.onSucc(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                // The generic service_error string is reported here, not the errorMsg handed to
                // onFinished.
                if (callback != null) {
                    callback.onFailed(ResourceUtils.getString(R.string.service_error));
                }
            }
        });
    }

    /**
     * Same request as the id overload, but the lock id comes from key.getKeyId(), so key must not
     * be null. The very same Key object is handed back to onSucc.
     */
    public static void updateLockerComment(final Key key, String remarkName, final KeyCallback callback) {
        RequestParams requestParams = new RequestParams(Urls.UPDATE_LOCK_INFO);
        requestParams.addQueryStringParameter("remark_name", remarkName);
        requestParams.addQueryStringParameter("lock_id", key.getKeyId());
        requestParams.addBodyParameter("op_type","0");
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    if (callback != null) {
                        callback.onSucc(key);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(ResourceUtils.getString(R.string.service_error));
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the lock answers the set-time command or the 30000 limit
     * given to waitSignal runs out. The protocol type decides how BleCmd.parseAck decodes each
     * reply.
     */
    public static int sendSyncTime(final short type, BleService service, long currentTime) {
        final SyncWaiter waitEvent = new SyncWaiter();
        waitEvent.init();
        // 设置时间
        BleInterface.send(service, BleCmd.setTime(), new BleCallback() {
            @Override
            public void onDataReceived(String tag, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(type, data);
                if (ack instanceof BleSetTimeAck) {
                    // Only a BleSetTimeAck ends the wait, and status 0 means the lock accepted the
                    // time.
                    waitEvent.setSignal(ack.getStatus() == 0);
                }
            }
        });
        // The waiter's result is mapped to a status: 1 gives STATUS_TIMEOUT, 2 gives
        // STATUS_FAILED, and any other value gives STATUS_SUCC.
        int result = waitEvent.waitSignal(30000);
        // 将等待结果转换为状态码
        if (result == 1) {
            return STATUS_TIMEOUT;
        } else if (result == 2) {
            return STATUS_FAILED;
        }
        return STATUS_SUCC;

    }

    /**
     * Works on the Key already cached in KeyManager and returns without a request or any callback
     * when the id is unknown. On success the cached object itself is refilled and stored again, so
     * other holders of that Key see the new fields.
     */
    public static void getKeyDetail(String id, final KeyCallback callback) {
        final Key key = KeyManager.getInstance().getKeyById(id);
        if (key == null) {
            return;
        }
        RequestParams requestParams = new RequestParams(Urls.GET_KEY_DETAIL);
        requestParams.addQueryStringParameter("lock_id", id);
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                // Stays false unless the data object exists and both parse and updateKey complete.
                // A missing data object therefore reports the server's own error message.
                boolean result_flag = false;
                Response response = new Response(result);
                String errorMsg = response.getErrorMsg();
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    try {
                        JSONObject jsonObject = response.getJsonObject("data");
                        if (jsonObject != null) {
                            key.parse(jsonObject);
                            KeyManager.getInstance().updateKey(key);
                            result_flag = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure replaces the server message with this fixed format-error
                        // text before onFailed is called.
                        errorMsg = "获取钥匙详情失败，数据格式错误！";
                    }
                }
                if (callback != null) {
                    if (result_flag) {
                        callback.onSucc(key);
                    } else {
                        callback.onFailed(errorMsg);
                    }
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                // Unlike the remark and time-status requests, this passes the HTTP layer's
                // errorMsg straight through to the caller.
                if (callback != null) {
                    callback.onFailed(errorMsg);
                }
            }
        });
    }

    /**
     * 上传钥匙的时间同步信息
     */
    public static void uploadLockerSyncTimeInfo(String keyId, boolean isAline, final KeyCallback callback) {
        // The alignment flag is sent as Y for true and N for false.
        RequestParams requestParams = new RequestParams(Urls.EDIT_ALINE_TIME_STATUS);
        requestParams.addQueryStringParameter("lock_id", keyId);
        requestParams.addQueryStringParameter("aline_time_status", isAline ? "Y" : "N");
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                // With no callback the reply is not even parsed, so the request becomes
                // fire-and-forget.
                if (callback == null) {
                    return;
                }
                Response response = new Response(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    // onSucc receives a new empty Key, not one built from the response.
                    callback.onSucc(new Key());
                } else {
                    callback.onFailed(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(ResourceUtils.getString(R.string.service_error));
                }
            }
        });
    }

    /**
     * Fetches the pending delete-password commands for this lock and passes them to sendDelPwdCmd,
     * which targets LockManager's current lock. Returns at once without waiting for the reply. An
     * empty or null serial sends nothing. A non-HH0000 reply or an exception while decoding is
     * dropped silently, since there is no callback.
     */
    public static void doDeletePW(String deviceSn) {
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }
        RequestParams requestParams = new RequestParams(Urls.DELETE_CMD);
        requestParams.addQueryStringParameter("lock_id", deviceSn);
        final SyncWaiter waitEvent = new SyncWaiter();
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        // Each item's id becomes the table key and its base64 command_val the
                        // decoded bytes. A repeated id keeps only the last command, because
                        // Hashtable.put replaces it. A null id or decoded value throws inside put
                        // and lands in the catch.
                        JSONArray ja = response.getDatas().getJSONArray("data");
                        if (ja == null) {
                            waitEvent.setSignal(true);
                            return;
                        }
                        Hashtable<String, byte[]> cmds = new Hashtable<String, byte[]>();
                        for (int i = 0; i < ja.size(); i++) {
                            cmds.put(ja.getJSONObject(i).getString("id"), ByteUtils.base64Decode(ja.getJSONObject(i).getString("command_val")));
                        }
                        LockerUtils.sendDelPwdCmd(cmds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFinished(String errorMsg) {
            }
        });
    }

    /**
     * Blocking variant that sends through the given service. The caller waits up to 15000 for the
     * whole exchange, while inside the HTTP callback each command is sent one at a time with up to
     * 30000 per acknowledgement.
     */
    public static void doDeletePW(String deviceSn, final BleService service) {
        if (TextUtils.isEmpty(deviceSn) || service == null) {
            return;
        }
        RequestParams requestParams = new RequestParams(Urls.DELETE_CMD);
        requestParams.addQueryStringParameter("lock_id", deviceSn);
        final SyncWaiter waitEvent = new SyncWaiter();
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        JSONArray ja = response.getDatas().getJSONArray("data");
                        if (ja == null) {
                            waitEvent.setSignal(true);
                            return;
                        }
                        Hashtable<String, byte[]> cmds = new Hashtable<String, byte[]>();
                        for (int i = 0; i < ja.size(); i++) {
                            cmds.put(ja.getJSONObject(i).getString("id"), ByteUtils.base64Decode(ja.getJSONObject(i).getString("command_val")));
                        }
                        ArrayList<String> sendSuccId = new ArrayList<String>();
                        for (String id : cmds.keySet()) {
                            final SyncWaiter rWait = new SyncWaiter();
                            // Commands are sent strictly in sequence: each send waits on its own
                            // SyncWaiter before the next begins. The order follows Hashtable
                            // iteration, not the server's list order.
                            BleInterface.send(service, cmds.get(id), new BleCallback() {

                                @Override
                                public void onSendFinish(int resultCode) {
                                    // A nonzero send result ends this command's wait as a failure
                                    // at once, instead of waiting for an ack that will not come.
                                    if (resultCode != 0) {
                                        rWait.setSignal(false);
                                    }
                                }

                                @Override
                                public void onDataReceived(String tag, byte[] data) {
                                    BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                    // Only acknowledgements of command type 8206 or 8197 settle
                                    // the wait, with status 0 meaning success. Any other reply is
                                    // ignored and the wait continues.
                                    if (ack != null && (ack.getCmdType() == 8206 || ack.getCmdType() == 8197)) {
                                        rWait.setSignal(ack.getStatus() == 0);
                                    }
                                }
                            });
                            int sendResult = rWait.waitSignal(30000);
                            // Only a result of 0 counts. Timeouts and rejected commands are left
                            // out of the feedback.
                            if (sendResult == 0) {
                                sendSuccId.add(id);
                            }
                        }
                        // Ids are joined with commas and the trailing comma cut, for example ids a
                        // and b give "a,b". The feedback post passes a null callback, so its
                        // outcome is not observed.
                        if (sendSuccId.size() > 0) {
                            String idStr = "";
                            for (String id : sendSuccId) {
                                idStr += (id + ",");
                            }
                            idStr = idStr.substring(0, idStr.length() - 1);
                            if (!TextUtils.isEmpty(idStr)) {
                                RequestParams stRequestParams = new RequestParams(Urls.DELETE_CMD_FEEDBACK);
                                stRequestParams.addQueryStringParameter("pwd_ids", idStr);
                                NetworkHttps.postHttpRequest(stRequestParams, null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Signalled true after the loop even when some commands failed or an exception
                    // was caught. Only a non-HH0000 reply or onFinished signals false.
                    waitEvent.setSignal(true);
                } else {
                    waitEvent.setSignal(false);
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                waitEvent.setSignal(false);
            }
        });
        // The waitSignal result is not returned; the method only blocks until the server round
        // trip ends or the limit passes.
        waitEvent.waitSignal(15000);
    }

    // 发送删除密码
    private static void sendDelPwdCmd(Hashtable<String, byte[]> cmds) {
        // Sends every command without waiting, through BleManager to LockManager's current lock.
        // Feedback is posted from inside the reply callback of the id visited last, so no send
        // call in this method blocks.
        if (cmds.size() == 0) {
            return;
        }
        final ArrayList<String> sendSuccId = new ArrayList<String>();
        String keyId = "";
        // Walks the key set only to remember its final element. The sending loop below iterates
        // the same unchanged Hashtable, so that id is the last command sent.
        for (String lastKeyId : cmds.keySet()) {
            keyId = lastKeyId;
        }
        final String lastKeyId = keyId;
        for (final String id : cmds.keySet()) {
            byte[] cmd = cmds.get(id);
            BleManager.sendData(LockManager.getCurrentLock(), cmd, new BleCommandCallback() {
                @Override
                public void onDataReceived(String tag, byte[] data, BleCmdAck ack) {
                    // Only a reply with status 0 marks an id as sent.
                    if (ack != null && ack.getStatus() == 0) {
                        sendSuccId.add(id);
                    }
                    // Feedback is built when the last-sent id replies, holding the ids that had
                    // succeeded by then. Replies that arrive after it are not reported, and if
                    // that id never replies, nothing is posted.
                    if (id.equals(lastKeyId)) {
                        if (sendSuccId.size() > 0) {
                            String idStr = "";
                            for (String id : sendSuccId) {
                                idStr += (id + ",");
                            }
                            idStr = idStr.substring(0, idStr.length() - 1);
                            if (!TextUtils.isEmpty(idStr)) {
                                RequestParams requestParams = new RequestParams(Urls.DELETE_CMD_FEEDBACK);
                                requestParams.addQueryStringParameter("pwd_ids", idStr);
                                NetworkHttps.postHttpRequest(requestParams, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * onSucc may receive null, a cached Key or a new empty Key depending on the calling method, so
     * implementations must handle each case.
     */
    public interface KeyCallback {
        public void onSucc(Key key);

        public void onFailed(String errorMsg);
    }

    // 发送设置功能密码指令
    private static void sendSetPassword(final short type, BleService service, final BleDevice device,
                                        final KeyCallback callback) {

        // Reads a base64 command stored under the preference key "pass" and sends it, then waits
        // up to 2000 for an acknowledgement of command type 8197 with status 0. A null decode
        // result reports a server-data error instead of sending.
        byte[] cmd = ByteUtils.base64Decode(PreferenceUtils.getString("pass",
                ""));
        if (cmd != null) {
            final SyncWaiter rWait = new SyncWaiter();
            rWait.init();
            BleInterface.send(service, cmd, new BleCallback() {

                @Override
                public void onDataReceived(String tag, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(type, data);
                    if (ack == null) {
                        return;
                    }
                    if (ack.getCmdType() == 8197) {
                        rWait.setSignal(ack.getStatus() == 0);
                    }
                }
            });
            // Only a result of 0 is success. Every other waitSignal result, a timeout included,
            // reports the retry message.
            int result = rWait.waitSignal(2000);
            if (result == 0) {// 设置密码成功
                if (callback != null) {
                    callback.onSucc(null);
                }
                return;
            } else {
                if (callback == null) {
                    return;
                }
                callback.onFailed("设置功能密码失败，请重试！");
            }

        } else {
            if (callback == null) {
                return;
            }
            callback.onFailed("服务器数据错误！");
        }
    }

    /**
     * Same send and 2000 wait as the callback overload, reduced to a boolean. It is true only when
     * waitSignal returns 0, and false as well when base64Decode yields null.
     */
    private static boolean sendSetPassword(final short type, BleService service, final BleDevice device) {

        byte[] cmd = ByteUtils.base64Decode(PreferenceUtils.getString("pass",
                ""));
        if (cmd != null) {
            final SyncWaiter rWait = new SyncWaiter();
            rWait.init();
            BleInterface.send(service, cmd, new BleCallback() {

                @Override
                public void onDataReceived(String tag, byte[] data) {
                    BleCmdAck ack = BleCmd.parseAck(type, data);
                    if (ack == null) {
                        return;
                    }
                    if (ack.getCmdType() == 8197) {
                        rWait.setSignal(ack.getStatus() == 0);
                    }
                }
            });
            int result = rWait.waitSignal(2000);
            if (result == 0) {// 设置密码成功
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    // 向服务器添加锁
    private static void sendSetRootPassword(final short type, BleService service, final BleDevice device,
                                            final KeyCallback callback) {
        // Registers the device with the server. Returns without a request or callback if device or
        // service is null. On HH0000 no callback is invoked. Only a non-HH0000 reply or onFinished
        // reaches onFailed.
        if (device == null || service == null) {
            return;
        }
        RequestParams requestParams = new RequestParams(Urls.ADD_LOCKER);
        requestParams.addQueryStringParameter("lock_key", device.getLockNo() + "");
        requestParams.addQueryStringParameter("lock_no", device.getLockNo() + "");
        requestParams.addQueryStringParameter("remark_name", device.getLockNo());
        requestParams.addQueryStringParameter("hardware_version", device.getHwVersion() + "");
        requestParams.addQueryStringParameter("software_version", device.getSwVersion() + "");
        requestParams.addQueryStringParameter("type", device.getLockerType() + "");
        byte[] secret = device.getSecret();
        if (secret != null) {
            // NO_WRAP keeps the encoded secret free of line breaks inside the query string.
            requestParams.addQueryStringParameter("lock_key", Base64.encodeToString(secret, Base64.NO_WRAP));
        }
        NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                Response response = new Response(result);
                if ("HH0000".equals(response.getReturnCode())) {
                    try {
                        ByteUtils.base64Decode(response.getDatas().getJSONObject("data").getString("command_val"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (callback != null) {
                        callback.onFailed(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFinished(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(errorMsg);
                }
            }
        });
    }

    public interface UnlockCallback {
        public void unlockStatusChanged(int status, String errorMsg);
    }

    /**
     * When the status is COMU_OK, levels 1 to 4 pick wifi2 to wifi5, and any other level, 0 or 5
     * included, picks wifi1; for example level 3 gives wifi4. Any other status, null included,
     * gives the offline image.
     */
    public static int getWifiDrawableId(String netStatus, int wifiLevel) {
        if (COMU_OK.equals(netStatus)) {
            switch (wifiLevel) {
                case 1:
                    return R.drawable.home_scene_img_wifi2;
                case 2:
                    return R.drawable.home_scene_img_wifi3;
                case 3:
                    return R.drawable.home_scene_img_wifi4;
                case 4:
                    return R.drawable.home_scene_img_wifi5;
                default:
                    return R.drawable.home_scene_img_wifi1;
            }
        } else if (COMU_NOT_CONNECT.equals(netStatus)) {
            return R.drawable.f2_home_wifi_offline;
        } else {
            return R.drawable.f2_home_wifi_offline;
        }

    }

    /**
     * Unlike getWifiDrawableId, an unrecognised or null status gives the unknown image, and a
     * connected lock always shows full signal.
     */
    public static int getF1WifiDrawableId(String netStatus) {
        if (COMU_OK.equals(netStatus)) {
            return R.drawable.home_scene_img_wifi5;
        } else if (COMU_NOT_CONNECT.equals(netStatus)) {
            return R.drawable.f2_home_wifi_offline;
        } else {
            return R.drawable.f2_home_wifi_unknow;
        }
    }

    /**
     * The boundaries mix <= and <: 5 and below warns, 6 to 24 is empty, 25 to 40 is thirty, 41 to
     * 74 is fifty, 75 to 89 is seventy-five, and 90 or more is full. For example, 40 gives img_30
     * while 75 gives img_75. Negative values also warn.
     */
    public static int getBatteryIconId(int battery) {
        if (battery <= 5) {
            return R.drawable.home_scene_img_warn;
        } else if (battery < 25) {
            return R.drawable.home_scene_img_0;
        } else if (battery <= 40) {
            return R.drawable.home_scene_img_30;
        } else if (battery < 75) {
            return R.drawable.home_scene_img_50;
        } else if (battery < 90) {
            return R.drawable.home_scene_img_75;
        }
        return R.drawable.home_scene_img_100;
    }

    /**
     * When the key's id equals the current user's id, the locker name is tried first. Otherwise,
     * or if that is empty, the fallback order is remark user name, then locker name, then whatever
     * getMobile returns.
     */
    public static String getF1MemberRemarkName(Key key) {
        if (key == null) {
            return "";
        }
        String name = "";
        if (LockManager.getCurrentUser() != null && LockManager.getCurrentUser().getUserId().equals(key.getKeyId())) {
            name = key.getLockerName();
        }
        if (StringUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(key.getRemarkUserName())) {
                name = key.getRemarkUserName();
            } else {
                if (!TextUtils.isEmpty(key.getLockerName())) {
                    name = key.getLockerName();
                } else {
                    name = key.getMobile();
                }

            }
        }
        return name;
    }

    public static String getLockerComment(Key key) {
        if (key == null) {
            return "";
        }
        String name = "";
        // A non-empty room code wins only for the two BLE locker types. Every type then falls back
        // to the locker comment and finally the locker number.
        if (key.getLockerType() == Constants.LOCKER_TYPE_BLE || key.getLockerType() == Constants.LOCKER_TYPE_BLE_INSIDE) {
            if (!StringUtils.isEmpty(key.getRoomCode())) {
                name = key.getRoomCode();
            }
        }
        if (StringUtils.isEmpty(name)) {
            if (!StringUtils.isEmpty(key.getLockerComment())) {
                name = key.getLockerComment();
            } else {
                name = key.getLockerNo();
            }
        }
        return name;
    }

    public static String getNewBleAndF1sMemberRemarkName(AuthMemberBean member) {
        if (member == null) {
            return "";
        }
        String name = "";
        // The current user always sees the member's own name. For other members a non-empty remark
        // name takes precedence over the name.
        if (LockManager.getCurrentUser() != null && LockManager.getCurrentUser().getUserId().equals(member.getUser_id())) {
            name = member.getName();
            return name;
        } else if (StringUtils.isEmpty(member.getRemark_user_name())) {
            name = member.getName();
        } else {
            name = member.getRemark_user_name();
        }

        return name;
    }

}
