/*
 * Fetches the user's key list from the server and runs remote password-delete commands against a
 * lock over BLE. getKeyListByPage asks for one page of up to 100 keys, hands the parsed keys to
 * KeyManager and then broadcasts KEY_UPDATE_BROADCAST; a static flag drops calls while a fetch is
 * pending. _doDeletePW blocks its caller while it fetches delete commands, sends each one over BLE
 * and waits for its acknowledgement, then reports the acknowledged ids back to the server.
 * Broadcasts are sent through the application context.
 */
package cn.lorbevio.locker.locker;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Hashtable;

public class LockerHandler {
	
	/**
	 * Set before the request and cleared in both callbacks, so a call made while a fetch is
	 * pending is dropped rather than queued.
	 */
	private static boolean inGetKeyList = false;
	
	/**
	 * Results reach callers only through KeyManager and the broadcast, never as a return value;
	 * page is sent as current_page with a fixed page_size of 100.
	 */
	public static void getKeyListByPage(int page) {
		if( inGetKeyList ) {
			return;
		}
		inGetKeyList = true;
		String url = Urls.FETCH_KEY_LIST;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("current_page",  page + "");
		params.addQueryStringParameter("page_size",  100 + "");
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
			@Override
			public void onSucc(String result) {
				Response response = new Response(result);
				String rtlCode = response.getReturnCode();
				// Keys change only for an HH0000 reply whose data object is present; any other
				// reply falls through and still clears the flag below.
				if ("HH0000".equalsIgnoreCase(rtlCode)) {
					JSONObject datas = response.getDatas();
					if (datas != null ) {
						JSONObject pager = datas.getJSONObject("data");
						if (pager != null) {
							pager.getIntValue("page_size");
							JSONArray keyList = pager.getJSONArray("rows");
							ArrayList<Key> keys = Key.parse(keyList);
							// The broadcast follows updateKeys so receivers that reload from
							// KeyManager already see the new keys.
							KeyManager.getInstance().updateKeys(keys);
							sendKeyUpdateBroadcast();
						}
					}
				}
				inGetKeyList = false;
			}
			@Override
			public void onfailed(String msg) {
				inGetKeyList = false;
			}
		});
	}
	public final static String KEY_UPDATE_BROADCAST = "KEY_UPDATE_BROADCAST";
	private static final void sendKeyUpdateBroadcast() {
		Context context = GoPlusApplication.getApplication();
		Intent intent = new Intent();
        intent.setAction(KEY_UPDATE_BROADCAST);
        context.sendBroadcast(intent);
	}
	
	public final static String KEY_DELETED = "KEY_DELETED";
	/**
	 * Listeners for either action hear of a deletion, because KEY_DELETED (lock id in extra
	 * "locker_index") is followed by the general update broadcast.
	 */
	public static final void sendKeyDeletedBroadcast(String lockerId) {
		Context context = GoPlusApplication.getApplication();
		Intent intent = new Intent();
        intent.setAction(KEY_DELETED);
        intent.putExtra("locker_index", lockerId);
        context.sendBroadcast(intent);
        
        sendKeyUpdateBroadcast();
        
        LogUtils.d("sendKeyDeletedBroadcast:" + lockerId);
	}

	/**
	 * Blocks the calling thread until the exchange signals or 15 s pass; type is handed to
	 * BleCmd.parseData to decode the lock's replies, and bleService carries the commands.
	 */
	public static void _doDeletePW(final short type, final BleService bleService, String lockerId) {
		String url = Urls.DELETE_CMD;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("lock_id",  lockerId);
		final SyncWaiter awaitEvent = new SyncWaiter();
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {
			public void onSucc(String result) {
				Response response = new Response(result);
				String rltCode = response.getReturnCode();
				// A non-"HH0000" reply signals failure and returns, so the caller is released
				// at once.
				if (!"HH0000".equals(rltCode)) {
					awaitEvent.setSignal(false);
					return;
				}
				try {
					// A missing data array means nothing is pending, which counts as success.
					JSONArray commands = response.getDatas().getJSONArray("data");
					if (commands == null) {
						awaitEvent.setSignal(true);
						return;
					}
					// Keyed by command id, so a repeated id keeps only its last command; Hashtable
					// iteration order is unspecified, so commands are not sent in server order.
					final Hashtable<String,byte[]> cmd = new Hashtable<String,byte[]>(); 
					for( int i = 0 ; i < commands.size(); i++ ) {
						cmd.put(commands.getJSONObject(i).getString("id"), DataUtils.command2Bytes(commands.getJSONObject(i).getString("command_val")));
					}
					
					final ArrayList<String> sendSuccId = new ArrayList<String>();
					for(String i : cmd.keySet()) {
						final String item = i;
						final SyncWaiter waitEvent = new SyncWaiter();
						// Each command waits on its own waiter for an ack of type 8206: status 0
						// counts as success, acks of other types are ignored so the wait goes on,
						// and a nonzero send result fails it at once.
						BleInterface.send(bleService, cmd.get(item), new BleCallback(){
							public void onDataReceived(String mac, byte[] data) {
								BleCmdAck ack = BleCmd.parseData(type, data);
								if( ack == null || ack.getCmdType() != 8206) {
									return;
								}
								waitEvent.setSignal(ack.getStatus() == 0);
							}
							public void onSendFinish(int succ) {
								if( succ != 0 ) {
									waitEvent.setSignal(false);
								}
							}
						});
						// A return of 0 within 2000 ms is the only result counted as acknowledged;
						// other commands are neither retried nor reported.
						if( waitEvent.waitSignal(2000) == 0) {
							sendSuccId.add(item);
						}
					}
					if( sendSuccId.size() > 0 ) {
						// Joins ids with commas and trims the last one, e.g. "12" and "15" become
						// "12,15,", then "12,15"; the feedback call has no callback.
						String ids = "";
						for(String id : sendSuccId) {
							ids += id + ",";
						}
						ids = ids.substring(0,ids.length() -1);
						if( !TextUtils.isEmpty(ids)) {
							RequestParams ps = new RequestParams();
							ps.addQueryStringParameter("pwd_ids",  ids);
							NetworkUtils.requestUrl(Urls.DELETE_CMD_FEEDBACK, ps, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				awaitEvent.setSignal(true);
			}
			public void onfailed(String msg) {
				awaitEvent.setSignal(false);
			}
		});
        awaitEvent.waitSignal(15000);
	}
	
}
