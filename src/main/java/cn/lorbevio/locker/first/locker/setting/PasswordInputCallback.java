/*
 * Input callback for the Wi-Fi password dialog. On the UI thread it builds the payload and shows
 * the progress bar. It then starts a new thread that connects to the lock, sends the setWifiPwd
 * command and waits on a fresh SyncWaiter for a SetWifiPasswordAck. Each of the three connect
 * outcomes ends by posting a runnable that hides the progress bar and shows a result text.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.SetWifiPasswordAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;

/**
 * Sends the chosen network to the lock as "ssid,password\r\n" (the dialog's text is the SSID) and
 * shows the lock's answer.
 */
class PasswordInputCallback implements MaterialDialog.InputCallback {
    private final LockerWifiSettingActivity activity;

    PasswordInputCallback(LockerWifiSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
        // The dialog's content text and the key are read here, before the thread starts. For SSID
        // home and input abc, the payload is home,abc followed by carriage return and line feed.
        final String text = dialog.getContentView().getText() + "," + input + "\r\n";
        final Key key = activity.key;
        activity.progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                // A connect result of 0 proceeds to send, 1 maps to the device-not-found text, and
                // any other value maps to the init-failed text.
                int status = BleInterface.connect(key.getLockerType(), activity.bleService, key);
                if (status == 0) {
                    BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
                    // getBytes uses the platform default charset, and the length given to
                    // setWifiPwd is this byte count rather than the character count.
                    byte[] bytes = text.getBytes();
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    BleInterface.send(activity.bleService, BleCmd.setWifiPwd(bytes.length, bytes), new BleCallback() {
                        @Override
                        public void onDataReceived(String macAddress, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                            // Packets that do not parse as SetWifiPasswordAck leave the waiter
                            // untouched; only this ack's status sets the result, and status 0
                            // means true.
                            if (ack instanceof SetWifiPasswordAck) {
                                waiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // await is given a limit of 30000; a return of 0 selects the success text, and
                    // any other return selects the failure text.
                    message = waiter.await(30000) == 0 ? "设置成功" : "设置失败";
                } else if (status == 1) {
                    message = activity.getString(R.string.ble_error_not_found_device);
                } else {
                    message = activity.getString(R.string.ble_error_init_failed);
                }
                // This is copied to a final local because the anonymous runnable can only capture
                // effectively final variables, and message is assigned on three branches.
                final String result = message;
                activity.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressBar.setVisibility(View.GONE);
                        activity.showDialog(result);
                    }
                }, 0);
            }
        }).start();
    }
}
