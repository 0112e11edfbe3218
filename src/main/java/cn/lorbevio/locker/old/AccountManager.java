/*
 * Stores account details and account-related keys in preferences, and turns strings into Base64
 * DES ciphertext and back. encodeData and decodeData build the same key from
 * AppSettingConstant.SECURITY_PRE plus the caller's key, so a value only round-trips when both
 * calls get the same key. Both return their input unchanged when key or text is empty or when any
 * crypto step throws. Nickname, avatar, last login status and username live in the SPUtils default
 * store, so they persist across launches.
 */
package cn.lorbevio.locker.old;

import android.text.TextUtils;
import android.util.Base64;

import cn.lorbevio.base.utils.PreferenceUtils;

import com.blankj.utilcode.util.SPUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AccountManager {
    public static final int FONE = 16;
    public static final String CHECK_APP_UPDATE = "CHECK_UPDATE";
    private static int mInstallation;
    private static final String KEY_LAST_LOGIN_USERNAME = "KEY_LAST_LOGIN_USERNAME";
    private static final String KEY_LAST_LOGIN_PASSWORD = "KEY_LAST_LOGIN_PASSWORD";
    private static final String KEY_LAST_LOGIN_TIME = "KEY_LAST_LOGIN_TIME";
    private static final String KEY_LAST_LOGIN_STATUS = "KEY_LAST_LOGIN_STATUS";

    private static long loginStatus = -1;
    private static final String KEY_AVATAR = "AccountManager.KEY_AVATAR";
    private static final String KEY_NICKNAME = "AccountManager.KEY_NICKNAME";

    public static final String KEY_LAST_LOGIN_USER_ID = "AccountManager.KEY_LAST_LOGIN_USER_ID";
    private static final String KEY_LAST_TOKEN = "AccountManager.KEY_LAST_TOKEN";

    private static final int LOGIN_FAILED = 1;
    private static final int LOGIN_TIMEOUT = 2;
    private static final int LOGIN_IN_OTHER_PLACE = 3;
    private static final int LOGOUT = 3;

    public static final int LOGIN_SUCC = 0;

    /**
     * Reports the outcome of a login: success carries no data, and failure carries a message
     * string.
     */
    public interface LoginCallback {
        void onLoginSucc();

        void onLoginFailed(String msg);
    }

    /**
     * Encrypts str under a DES key made from SECURITY_PRE + key and returns it Base64 encoded.
     * DESKeySpec reads only the first 8 key bytes and throws if there are fewer. With the 2-byte
     * prefix, key "abc" gives "heabc" (5 bytes), so the plain str comes back; for key "12345678"
     * only "123456" counts. When isSave is true, SHARE_SECRETED_PWD records whether this call
     * succeeded.
     */
    public static String encodeData(String key, String str, boolean isSave) {
        try {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(str)) {
                return str;
            }
            key = AppSettingConstant.SECURITY_PRE + key;

            SecureRandom sr = new SecureRandom();
            // getBytes uses the platform default charset, and decodeData needs that same charset
            // to rebuild the text.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(AppSettingConstant.SECURITY_TYPE);
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(AppSettingConstant.SECURITY_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            byte data[] = str.getBytes();
            byte encryptedData[] = cipher.doFinal(data);
            if (isSave)
                PreferenceUtils.setBoolean(AppSettingConstant.SHARE_SECRETED_PWD, true);
            // Base64.DEFAULT wraps long output with line breaks, which Base64.decode in decodeData
            // accepts.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            if (isSave)
                PreferenceUtils.setBoolean(AppSettingConstant.SHARE_SECRETED_PWD, false);
            return str;
        }
    }

    /**
     * Reverses encodeData with the same key derivation. Input that is not valid Base64, or that
     * does not decrypt under this key, is returned untouched by the catch, so callers cannot tell
     * a failed decode from text that was stored unencrypted.
     */
    public static String decodeData(String key, String data) {
        try {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data))
                return data;
            key = AppSettingConstant.SECURITY_PRE + key;

            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(AppSettingConstant.SECURITY_TYPE);
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(AppSettingConstant.SECURITY_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            byte[] decode = Base64.decode(data, Base64.DEFAULT);
            byte encryptedData[] = cipher.doFinal(decode);
            return new String(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    public static int gerInstallation() {
        return mInstallation;
    }

    public static void setInstallation(int installation) {
    }


    /**
     * Account role codes 0 to 3 number roles differently from Constants.TYPE_*, where manager is 2
     * rather than 3.
     */
    public static final int OPERATION = 1;
    public static final int COMMON_ACCOUNT = 0;
    public static final int MANAGER_ACCOUNT = 3;
    public static final int INSTALLATION_ACCOUNT = 2;


    public static final int KEY_UPDATE_VALUE_NO = 0;
    public static final int KEY_UPDATE_VALUE_YES = 1;

    /**
     * Returns null when no nickname has been stored; getAvatar and getLastLoginUsername behave the
     * same way.
     */
    public static String getNickName() {
        return SPUtils.getInstance().getString(KEY_NICKNAME, null);
    }

    public static void setNickname(String nickName) {
        SPUtils.getInstance().put(KEY_NICKNAME, nickName);
    }

    public static String getAvatar() {
        return SPUtils.getInstance().getString(KEY_AVATAR, null);
    }

    public static void setAvatar(String avatar) {
        SPUtils.getInstance().put(KEY_AVATAR, avatar);
    }

    /**
     * Defaults to 0 when nothing was stored, which is the same value as LOGIN_SUCC.
     */
    public static long getLastLoginStatus() {
        return SPUtils.getInstance().getLong(KEY_LAST_LOGIN_STATUS, 0);
    }

    public static String getLastLoginUsername() {
        return SPUtils.getInstance().getString(KEY_LAST_LOGIN_USERNAME, null);
    }


    public static final String KEY_LISTS = "KEY_LISTS";


    public static final String KEY_UPDATE = "LockerListActivity.KEY_UPDATE";
    public static final String KEY_OPEN_LOCKER_TWO = "KEYMANAGER_TWO";
    public static final String FREQUENTLY_KEY_UPDATE = "FREQUENTLY.KEY_UPDATE";
    public static final String DOWNLOAD_URL = "http://downloads.example/techdownload.html?pkgname=cn.lorbevio.locker";
}
