/*
 * Runs an over-the-air firmware upgrade of a lock. start downloads the image into the app cache
 * and checks its MD5. It then asks the lock over BLE to begin the update, splits the file into
 * numbered packets and sends them one at a time through PacketSender and PacketAckCallback. After
 * the last packet it may send a check code, then scans for the lock until it reports a higher
 * software version, and finally reports the new version to the server. The listener hears
 * onProgress during sending and ends with one of onFinish or onError; cancel stops the download,
 * the BLE link and the scan.
 */
package cn.lorbevio.locker.addlock;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.callback.BleScanListener;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.scan.NameMatchParser;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class OtaOperator {

    private static final String TAG = "OtaOperator";

    private String md5;
    /**
     * Default only: initPackageSize, called from the constructor, always sets this again from the
     * lock type.
     */
    private short updateType = 2;
    private short curSwVersion;
    private short newSwVersion;
    private short hardwareVersion;
    /**
     * Bytes per packet: 256 for lock types other than 24 and 512 for type 24, as chosen in
     * initPackageSize.
     */
    private short packageSize;
    private String filePath;
    /**
     * Set by loadPackages; PacketAckCallback compares the acknowledged sequence with it to detect
     * the last packet.
     */
    int packageCount;

    /**
     * Prebuilt packets keyed by sequence number starting at 1; PacketSender reads its packet from
     * here, so it must be filled before sendPackage(1).
     */
    Map<Integer, byte[]> packages = null;
    Lock lock;
    private Callback.Cancelable downloadTask = null;
    private OtaListener listener;
    /**
     * Checked only by the scan callbacks, so a cancel mainly stops the final version detection
     * from reporting.
     */
    private boolean cancelled = false;
    /**
     * Lets the end-of-scan callback tell a scan that found the upgraded lock from one that timed
     * out.
     */
    private boolean deviceFound = false;
    private UpdateFirmwareInfoResult firmwareInfo;

    public OtaOperator(Lock lock, UpdateFirmwareInfoResult updateFirmwareInfoResult, short hardwareVersion, short swVersion, OtaListener listener) {
        this.lock = lock;
        this.listener = listener;
        this.firmwareInfo = updateFirmwareInfoResult;
        this.md5 = updateFirmwareInfoResult.getValidate_code();
        // Parses the server's version string as a decimal short; a non-numeric value throws
        // NumberFormatException here.
        this.newSwVersion = new Short(updateFirmwareInfoResult.getSoftware_version());
        this.hardwareVersion = hardwareVersion;
        this.curSwVersion = swVersion;

        Logger.debug(TAG, " mCurSfVersion = " + curSwVersion + " mNewSwVersion = " + newSwVersion);

        // Must run after lock is assigned, because the packet size and update type depend on the
        // lock type.
        initPackageSize();
    }

    final void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    private void startUpgrade() {
        requestUpgrade();
    }


    /**
     * Guards against sequence numbers past the last packet, so an extra acknowledgement cannot
     * start a send with no packet behind it.
     */
    final void sendPackage(int packSeq) {
        if (packSeq > packageCount) {
            Logger.error(TAG, "数据已经发送完毕！");
            return;
        }
        // Each packet gets its own sender created with 3 as its total number of attempts.
        new PacketSender(this, 3, packSeq).start();
    }

    private void startSendingPackages() {
        // A null or empty map means the file could not be read or was empty, so the upgrade fails
        // before any packet is sent.
        packages = loadPackages();
        if (packages == null || packages.size() == 0) {
            showMessage("升级文件下载出错");
            notifyError();
        } else {
            sendPackage(1);
        }
    }

    private void requestUpgrade() {
        BleCommandCallback callback = new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                String tip;
                // Only an acknowledgement of command type 8204 counts; any other reply, or none,
                // is treated as a failed upgrade request.
                if (ack != null && ack.getCmdType() == 8204) {
                    Logger.debug(TAG, "request ota update sucess! status = " + ack.getStatus());
                    if (ack.getStatus() == 0) {
                        startSendingPackages();
                        return;
                    } else if (ack.getStatus() == 1) {
                        tip = "权限拒绝";
                    } else if (ack.getStatus() == 2) {
                        tip = "固件版本错误";
                    } else if (ack.getStatus() == 3) {
                        tip = "硬件版本错误";
                    } else if (ack.getStatus() == 4) {
                        // The lock already runs this version, so the server record is updated and
                        // the flow ends through onFinish, not onError.
                        tip = "已是最新版本";
                        showMessage(tip);
                        reportVersion();
                        return;
                    } else {
                        return;
                    }
                } else {
                    Logger.error(TAG, "request ota update fail!");
                    tip = "请求升级失败";
                }
                showMessage(tip);
                notifyError();
            }

            @Override
            public void onFailure(ErrorType errorType, BleException exception, String command) {
                super.onFailure(errorType, exception, command);
                Logger.debug(TAG, "onFailure");
                String tip = "请求升级失败";
                showMessage(tip);
                notifyError();
            }
        };
        // Parameters are placed on BEGIN_UPDATE immediately before the send that uses them.
        GoBleCmdType.BEGIN_UPDATE.setParams(newSwVersion, hardwareVersion);
        BleManager.sendCommand(lock, GoBleCmdType.BEGIN_UPDATE, callback);
    }

    final void showMessage(String msg) {
        ToastUtils2.showShortToast(msg);
    }

    private void scanDevice() {
        deviceFound = false;
        // Scans up to 180 seconds for the device whose name matches the lock number; the restarted
        // lock is found here after flashing.
        BleManager.startScan(180 * 1000, new NameMatchParser(lock.getLockNo()), new BleScanListener() {
            @Override
            public void onScanError(BleException exception) {
                notifyError();
            }

            @Override
            public void onScanStarted() {
                Logger.debug(TAG, " onScanStartSuccess");
            }

            @Override
            public void onDeviceConnected(BleDevice scanResult, cn.lorbevio.locker.ble.BleDevice device) {
                Logger.debug(TAG, " onLeScan LockNo = " + device.getLockNo() + " swVersion = " + device.getSwVersion());
                if (!cancelled) {
                    // The upgrade counts as applied only when the lock reports a version above the
                    // one it had before; an unchanged version keeps the scan running.
                    if (device.getSwVersion() > curSwVersion) {
                        deviceFound = true;
                        BleManager.stopScan();
                        reportVersion();
                    }
                }
            }

            @Override
            public void onDevicesScanned(List<BleDevice> scanResultList) {
                Logger.debug(TAG, " onScanFinished scanResultList.size = " + scanResultList.size());
                // If the scan ends without a higher version having been seen and the user did not
                // cancel, the upgrade is reported as failed.
                if (!cancelled && !deviceFound) {
                    notifyError();
                }
            }

            @Override
            public void onDeviceFound(BleDevice scanResult, cn.lorbevio.locker.ble.BleDevice device) {
            }
        });
    }

    private void reportVersion() {
        Logger.debug(TAG, "更新服务器固件版本信息");
        // Both a server error and a server success end in notifySuccess, so the upgrade result
        // does not depend on this request.
        LockRequest.editLockSoftwareVersion(lock.getLockId(), String.valueOf(newSwVersion), new DefaultHttpRequest<Object>(Object.class, null) {

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                Logger.debug(TAG, "更新服务器固件版本信息失败");
                notifySuccess();
            }

            @Override
            public void onSuccess(Object result) {
                Logger.debug(TAG, "更新服务器固件版本信息成功");
                notifySuccess();
            }
        });
    }


    final void reportProgress(int packSeq) {
        if (listener != null) {
            // Integer percentage of packets acknowledged; for example, sequence 3 of 4 packets
            // gives 300 / 4 = 75.
            listener.onProgress(packSeq * 100 / packageCount);
        }
    }

    final void sendCheckCode() {
        // When isCompatible is false the check code step is skipped and the flow goes straight to
        // scanning for the restarted lock.
        if (isCompatible()) {
            Logger.debug(TAG, "发送校验码");
            // The server's validate key is formatted as prefixed hex and converted to bytes; the
            // byte count and the bytes are the CHECK_CODE parameters.
            String validateKey = ByteUtils.formatHexWithPrefix(firmwareInfo.getValidate_key());
            byte[] validateData = ByteUtils.hexStringToBytes(validateKey);
            GoBleCmdType.CHECK_CODE.setParams(validateData.length, validateData);
            BleManager.sendCommand(lock, GoBleCmdType.CHECK_CODE, new BleCommandCallback() {
                @Override
                public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                    if (ack != null && ack.getStatus() == 0) {
                        Logger.debug(TAG, "固件校验成功");
                        // A zero status means the lock accepted the image, so the next step is to
                        // wait for it to come back with the new version.
                        scanDevice();
                    } else {
                        Logger.error(TAG, "固件校验失败");
                        showMessage("固件校验失败");
                        notifyError();
                    }
                }

                @Override
                public void onFailure(ErrorType errorType, BleException exception, String command) {
                    super.onFailure(errorType, exception, command);
                    Logger.error(TAG, "发送校验码，固件响应失败");
                    showMessage("固件校验失败");
                    notifyError();
                }
            });
        } else {
            scanDevice();
        }
    }

    /**
     * 下载固件
     */
    private void downloadFirmware(String url) {
        RequestParams params = new RequestParams(url);
        // The file is named after the expected MD5, in the app's internal cache directory;
        // filePath is kept for loadPackages.
        File file = new File(com.blankj.utilcode.util.PathUtils.getInternalAppCachePath(), md5);
        this.filePath = file.getAbsolutePath();
        params.setSaveFilePath(filePath);
        downloadTask = org.xutils.x.http().get(params, new Callback.CommonCallback<File>() {

            @Override
            public void onSuccess(File result) {
                Logger.debug(TAG, "onSuccess");
                File md5File = new File(filePath);
                String md5Value = ByteUtils.getFileMd5(md5File);
                Logger.debug("download md5 value:" + md5Value);
                Logger.debug("md5Value:" + md5);
                // Exact string comparison, so the server value and getFileMd5 must use the same
                // hex case; a mismatch aborts before anything is sent to the lock.
                if (md5.equals(md5Value)) {
                    startUpgrade();
                } else {
                    Logger.error(TAG, "md5 wrong!");
                    showMessage("升级文件错误");
                    notifyError();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.error(TAG, "onError");
                notifyError();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Logger.debug(TAG, "onCancelled");
            }

            @Override
            public void onFinished() {

                Logger.debug(TAG, "onFinished");
            }
        });
    }

    private Map<Integer, byte[]> loadPackages() {
        FileInputStream fis = null;
        try {

            fis = new FileInputStream(filePath);
            // The byte count available from the freshly opened stream is used as the file size for
            // the packet count.
            int totalSize = fis.available();

            // 需要发送的分包的数量
            this.packageCount = (totalSize + packageSize - 1) / packageSize;
            // The remainder gives the last packet's length; for example, 1000 bytes at 256 per
            // packet gives (1000 + 255) / 256 = 4 packets and a last length of 1000 % 256 = 232,
            // while 1024 bytes gives 4 packets with a full last packet of 256.
            int tmp = totalSize % packageSize;
            short lastPackLength = (short) (tmp == 0 ? packageSize : tmp);

            Logger.debug(TAG, "totalSize = " + totalSize + " PER_PACKAGE_SIZE = " + packageSize + " packageCount = " + packageCount + " lastPackLength = " + lastPackLength);
            byte[] buffer = new byte[packageSize];
            int cur = 1;
            Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
            // One read per packet; the loop stops early if the stream runs out, leaving fewer
            // entries than packageCount.
            while (cur <= packageCount) {
                int n = fis.read(buffer, 0, packageSize);
                if (n <= 0) {
                    break;
                }
                byte[] packet;
                // The last packet carries flag 1 and its shorter length; all others carry flag 0
                // and the full packet size.
                if (cur == packageCount) {
                    packet = BleCmd.execUpdate(updateType, (short) cur, (short) 1, lastPackLength, buffer);
                } else {
                    packet = BleCmd.execUpdate(updateType, (short) cur, (short) 0, packageSize, buffer);
                }
                map.put(cur, packet);
                cur++;
            }
            return map;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception; the null result makes startSendingPackages report the
        // download error.
        return null;
    }

    private void initPackageSize() {

        // Lock type 24 uses update type 2 with 128 << 2 = 512-byte packets; every other type uses
        // update type 1 with 128 << 1 = 256-byte packets.
        if (lock.getLockType() != 24) {
            this.updateType = 1;
            this.packageSize = 128 << 1;
        } else {
            this.updateType = 2;
            this.packageSize = 128 << 2;
        }
    }

    private boolean isCompatible() {
        // F1S locks at version 0x0144 or lower, and F0 locks at 0x0123 or lower, do not get the
        // check code; all other types always do.
        if (lock.getLockType() == Constants.LOCKER_TYPE_F1S && curSwVersion <= 0x0144) {
            return false;
        } else if (lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            return curSwVersion > 0x0123;
        } else {
            return true;
        }
    }

    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // The lock is disconnected even when no BLE step has started yet; disconnect is called
        // with its MAC unconditionally.
        BleManager.disconnect(lock.getMac());
        if (BleManager.isScanning()) {
            BleManager.stopScan();
        }
        // Set last, after the download, connection and scan have been stopped.
        cancelled = true;
    }

    public void start() {
        // Resetting the flag lets the same operator be started again after a cancel.
        this.cancelled = false;
        downloadFirmware(firmwareInfo.getDownload_url());
    }

    public interface OtaListener {
        void onFinish();

        void onProgress(int progress);

        void onError();
    }
}
