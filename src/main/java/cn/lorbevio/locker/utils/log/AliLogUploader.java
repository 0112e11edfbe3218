/*
 * Batches log entries in memory and sends them through AliLogClient using a temporary key.
 * logAndQueue appends to pendingLogs and restarts a 12-second main-thread timer. uploadRunnable
 * then swaps the list out under the class lock and uploads it. A batch without any error entry is
 * dropped as if sent, and a failed batch is saved through LockManager. Every reported success also
 * retries the stored logs. The key is fetched when it is missing or past its expiration, with
 * requestingKey keeping a second fetch from starting.
 */
package cn.lorbevio.locker.utils.log;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.lorbevio.locker.bean.result.AliLogKey;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.DeviceUtils;
import cn.lorbevio.locker.utils.log.model.LogBean;
import cn.lorbevio.locker.utils.log.model.LogGroup;
import cn.lorbevio.locker.utils.log.model.LogGroupSerializer;

import com.blankj.utilcode.util.EncryptUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于将log上传到阿里云
 */

public class AliLogUploader {

    /**
     * 当前请求log上传密钥
     */
    private static boolean requestingKey;

    /** 阿里日志密钥 */
    private static AliLogKey logKey;
    /**
     * Guarded by the class lock; uploadRunnable replaces the list instead of clearing it, so
     * entries added during an upload go into the next batch.
     */
    private static ArrayList<LogBean> pendingLogs = new ArrayList<>();

    /**
     * 用于将待上传日志上传
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 日志上传
     */
    private static Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            final ArrayList<LogBean> batch;
            synchronized (AliLogUploader.class) {
                batch = pendingLogs;
                pendingLogs = new ArrayList<>();
            }
            // On success the batch is cleared and stored logs are retried; on failure the batch is
            // written to storage before being cleared.
            AliLogUploader.uploadLogs(batch, new AliLogClient.UploadCallback() {
                @Override
                public void onSuccess() {
                    if (batch != null) {
                        batch.clear();
                    }
                    try {
                        uploadStoredLogs();
                    } catch (Exception e) {
                        Logger.debug("ALI_YUN_LOG", e);
                    }
                }

                @Override
                public void onFailure(String msg) {
                    logDebug(msg);
                    try {
                        AliLogUploader.saveLogsToDb(batch);
                    } catch (Exception e) {
                        Log.e("ALI_YUN_LOG", e.toString());
                    }
                    if (batch != null) {
                        batch.clear();
                    }

                }
            });
        }
    };

    /**
     * 记录日志并待上传
     *
     * @param tag 标签
     * @param msg 内容
     * @param error 是否是异常
     */
    public static void logAndQueue(@NonNull String tag, @NonNull String msg, boolean error) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            logDebug("uploadLog content empty");
            return;
        }

        if (AppVersion.isAllowed()) {
            if (error) {
                Log.e(tag, msg);
            } else {
                Log.i(tag, msg);
            }
        }

        // A missing or expired key starts a fetch now, so it can complete during the 12-second
        // wait before the upload.
        if (isKeyExpired()) {
            requestKeyIfNeeded();
        }

        // 取消尚未执行的上传任务
        if (handler != null && uploadRunnable != null) {
            handler.removeCallbacks(uploadRunnable);
        }
        synchronized (AliLogUploader.class) {
            // 自动清理
            if (pendingLogs == null) {
                pendingLogs = new ArrayList<>();
            }
            // When more than 200 entries wait, the oldest is dropped before the new one is added,
            // so the list never holds more than 201.
            if (pendingLogs.size() > 200) {
                pendingLogs.remove(0);
            }

            pendingLogs.add(new LogBean(tag, DateUtils2.getNowWithMillis(), msg, error));
        }

        handler.postDelayed(uploadRunnable, 12 * 1000);
    }

    private static void uploadLogs(ArrayList<LogBean> logs, final AliLogClient.UploadCallback callback) {
        // Resetting requestingKey lets the next logAndQueue that finds the key expired start
        // another request.
        requestingKey = false;
        if (logs == null || logs.isEmpty()) {
            logDebug("log upload empty");
            return;
        }

        String phone = LockManager.getPhone();
        // The log source is the MD5 hex of the stored phone number, or "no phone" when none is
        // stored.
        LogGroupSerializer logGroupSerializer = new LogGroupSerializer("ALI_YUN_LOG", TextUtils.isEmpty(phone) ? "no phone" : EncryptUtils.encryptMD5ToString(phone));
        LogGroup logGroup = new LogGroup();
        boolean hasError = false;

        logDebug("log size " + logs.size());
        for (LogBean log : logs) {
            hasError = hasError || log.isError;
            // Each entry becomes a field keyed "tag(time)" with the message as its value.
            logGroup.addContent(log.tag + "(" + log.time + ")", log.msg);
        }

        // A batch with no error entry is not sent but reported as success, so info-only logs are
        // discarded and the stored backlog is still retried.
        if (!hasError) {
            logDebug("logs no error");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Device and lock details are added only to batches that will be sent.
        logGroup.addContent("device_info", DeviceUtils.getDeviceInfo());
        logGroup.addContent("locker_info", LockManager.getLockerInfo());
        logGroupSerializer.setGroup(logGroup);

        // Reports a failure, so the caller can keep the logs for a later attempt.
        if (isKeyExpired()) {
            if (callback != null) {
                callback.onFailure("log key expired");
            }
            return;
        }

        AliLogClient.upload(logKey, logGroupSerializer, callback);
    }

    /**
     * 获取用于上传日志的阿里云授权
     */
    public static void requestKey() {
        // The flag is set before the request and cleared here only on error; after a success it
        // stays set until uploadLogs resets it, and the new key replaces logKey.
        requestingKey = true;
        UserRequest.getStsCredentials(new DefaultHttpRequest<AliLogKey>(AliLogKey.class, null) {
            @Override
            public void onStart(Disposable disposable) {
                logDebug("getKey onStart");
            }

            @Override
            public void onSuccess(AliLogKey logKey) {
                logDebug("getKey onSuccess");
                AliLogUploader.logKey = logKey;
            }

            @Override
            public void onError(String errCode, String errMessage) {
                logDebug("getKey onError");
                requestingKey = false;
            }
        });
    }

    private static void requestKeyIfNeeded() {
        if (requestingKey) {
            logDebug("Geting Token");
            return;
        }
        requestKey();
    }

    private static void logDebug(String msg) {
        if (AppVersion.isAllowed()) {
            Log.i("ALI_YUN_LOG", msg);
        }
    }

    /**
     * A key with an empty id, secret or token counts as expired; otherwise it expires once
     * System.currentTimeMillis() passes getExpiration().
     */
    private static boolean isKeyExpired() {
        if (logKey == null ||
                TextUtils.isEmpty(logKey.getAccess_key_id()) ||
                TextUtils.isEmpty(logKey.getAccess_key_secret()) ||
                TextUtils.isEmpty(logKey.getSecurity_token())) {
            logDebug("log key empty");
            return true;
        }

        return System.currentTimeMillis() > logKey.getExpiration();
    }

    private static void saveLogsToDb(ArrayList<LogBean> logs) {
        logDebug("saveToDB");
        if (logs == null || logs.isEmpty()) {
            return;
        }

        LockManager.saveLogs(logs);
    }

    public static void uploadStoredLogs() {
        if (isKeyExpired()) {
            return;
        }

        List<LogBean> logsFromDb = LockManager.getLogsFromDb();

        if (logsFromDb == null || logsFromDb.isEmpty()) {
            logDebug("log upload from db empty");
            return;
        }

        // With more than 1000 stored entries the store is cleared first, yet the list already read
        // is still sent.
        if (logsFromDb.size() > 1000) {
            LockManager.clearLogs();
        }

        uploadLogs((ArrayList<LogBean>) logsFromDb, new AliLogClient.UploadCallback() {
            @Override
            public void onSuccess() {
                logDebug("log upload from db success");
                // Stored logs are cleared only on success; a failure just logs the message, so
                // they stay stored for the next attempt.
                LockManager.clearLogs();
            }

            @Override
            public void onFailure(String msg) {
                logDebug(msg);
            }
        });
    }

}
