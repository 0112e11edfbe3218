/*
 * Sets the library's write packet size before the protocol continues: version 24 on a supported
 * phone requests a larger MTU, and every other case uses 20-byte packets. onFinished is called on
 * each of the three paths, so the caller chains its next step onto it.
 */
package cn.lorbevio.locker.ble.session;

import android.os.Build;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.DeviceUtils;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Locale;

public class MtuHelper {
    /**
     * request MTU
     */
    public static void configureMtu(short version, BleDevice bleDevice, final MtuCallback callback) {
        if (isMtuSupported(version)) {
            // Asks for MTU 323; a granted value above 23 and up to 323 gives packets of mtu minus
            // 3 bytes for the ATT header. For example, 185 gives 182; any other value falls back
            // to 20.
            BleManager.getInstance().setMtu(bleDevice, 323, new BleMtuChangedCallback() {
                @Override
                public void onMtuChanged(int mtu) {
                    Logger.debug(Logger.appTag, "onMtuChanged mtu = " + mtu);
                    if (mtu > 23 && mtu <= 323) {
                        BleManager.getInstance().setWritePacketSize(mtu - 3);
                    } else {
                        BleManager.getInstance().setWritePacketSize(20);
                    }
                    callback.onFinished();
                }

                @Override
                public void onSetMTUFailure(BleException exception) {
                    Logger.debug(Logger.appTag, "onSetMTUFailure exception = " + exception);
                    // A failure still finishes with 20-byte packets, so setup does not stop here.
                    BleManager.getInstance().setWritePacketSize(20);
                    callback.onFinished();
                }
            });
        } else {
            Logger.debug(Logger.appTag, "don't support set mtu!");
            BleManager.getInstance().setWritePacketSize(20);
            callback.onFinished();
        }
    }

    /**
     * True only for version 24 on API 21 or later, and not for models whose upper-cased name
     * contains both listed substrings; an empty model name counts as supported.
     */
    private static boolean isMtuSupported(short version) {
        boolean support = false;
        if (version == 24) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String deviceModel = DeviceUtils.getModel();
                Logger.debug(Logger.appTag, "deviceModel = " + deviceModel);
                if (!TextUtils.isEmpty(deviceModel)) {
                    // A fixed locale makes the upper-casing independent of the phone's language
                    // setting.
                    String tmpModel = deviceModel.toUpperCase(Locale.CHINESE);
                    if (tmpModel.contains("OPPO") && tmpModel.contains("R9")) {
                        support = false;
                    } else {
                        support = true;
                    }
                } else {
                    support = true;
                }
            }
        }
        return support;
    }

    /**
     * Package-private callback that lets BlePresenter continue once the packet size is set.
     */
    interface MtuCallback {
        void onFinished();
    }
}
