package cn.lorbevio.locker.utils;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 of a text under a secret, Base64-encoded: the signature of the log store's
 * Authorization header.
 */
public class HmacSha1Signer {

    public String sign(String secret, String stringToSign) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        byte[] signature = mac.doFinal(stringToSign.getBytes("UTF-8"));
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }
}
