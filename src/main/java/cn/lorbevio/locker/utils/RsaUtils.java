/*
 * Encrypts a string with an RSA public key given as Base64 text and returns the ciphertext as
 * Base64. Every failure, including a key that cannot be parsed, ends in null rather than an
 * exception.
 */
package cn.lorbevio.locker.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RsaUtils {

    /**
     * 使用公钥加密
     *
     * @param content   被加密的字符串
     * @param publicKey 公钥
     * @return Base64编码的密文，失败时返回null
     */
    public static String encryptRsa(String content, String publicKey) {
        String encodeData = null;
        try {
            // PKCS#1 v1.5 padding limits the UTF-8 input to the key size in bytes minus 11, e.g.
            // 245 bytes for a 2048-bit key. Longer content makes doFinal throw, so the method
            // returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, createPublicKey(publicKey));
            byte[] data = cipher.doFinal(content.getBytes("utf-8"));
            // Base64.DEFAULT wraps the output into lines and ends it with a newline.
            encodeData = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeData;
    }


    /**
     * 生成需要的publickey
     *
     * @param publicKey Base64编码的公钥
     * @return 公钥对象，失败时返回null
     */
    private static PublicKey createPublicKey(String publicKey) {
        PublicKey key = null;
        try {
            // The key text must be Base64 of an X.509 SubjectPublicKeyInfo structure.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey,Base64.DEFAULT));
            BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
            // Runs on every key creation; adding a provider that is already installed has no
            // effect.
            Security.addProvider(bouncyCastleProvider);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            key = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }
}
