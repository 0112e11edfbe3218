// Stand-in for the app's cloud (see LockServer): the temporary log-store credentials and the log
// store itself (the app's log host, pointed here by the host setting).
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LogArea {

    /** How long handed-out credentials stay valid. */
    static final long KEY_LIFETIME_MS = 60 * 60 * 1000L;

    private LogArea() {
    }

    static void register(LockServer server) {
        server.route("common/log/sts_credentials.do", call -> {
            call.user();
            JSONObject key = new JSONObject(true);
            key.put("access_key_id", "STS." + call.state.newId());
            key.put("access_key_secret", UUID.randomUUID().toString().replace("-", ""));
            key.put("security_token", UUID.randomUUID().toString().replace("-", ""));
            key.put("expiration", System.currentTimeMillis() + KEY_LIFETIME_MS);
            call.state.logKeys.put(key.getString("access_key_id"), key);
            return key;
        });
        server.route("logstores/android_store/shards/lb", LogArea::putLogs);
        server.route("logstores/dev_store/shards/lb", LogArea::putLogs);
    }

    /**
     * PutLogs: the body is a deflated JSON log group; Content-MD5 is the upper-case MD5 of the
     * deflated body; Authorization is "LOG id:" + Base64(HMAC-SHA1(secret, the signed text)).
     */
    private static Object putLogs(Call call) {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("LOG ") || !authorization.contains(":")) {
            throw Call.fail("Unauthorized", "no signature");
        }
        String keyId = authorization.substring(4, authorization.lastIndexOf(':'));
        JSONObject key = call.state.logKeys.get(keyId);
        if (key == null || key.getLongValue("expiration") < System.currentTimeMillis()
                || !key.getString("security_token").equals(call.header("x-acs-security-token"))) {
            throw Call.fail("Unauthorized", "unknown or expired key");
        }
        if (!md5(call.body).equals(call.header("Content-MD5"))) {
            throw Call.fail("InvalidContent", "Content-MD5 mismatch");
        }
        String signed = "POST\n" + call.header("Content-MD5") + "\n" + call.header("Content-Type") + "\n"
                + call.header("Date") + "\n"
                + "x-acs-security-token:" + call.header("x-acs-security-token") + "\n"
                + "x-log-apiversion:" + call.header("x-log-apiversion") + "\n"
                + "x-log-bodyrawsize:" + call.header("x-log-bodyrawsize") + "\n"
                + "x-log-compresstype:" + call.header("x-log-compresstype") + "\n"
                + "x-log-signaturemethod:" + call.header("x-log-signaturemethod") + "\n"
                + "/" + call.path;
        if (!authorization.equals("LOG " + keyId + ":" + hmacSha1(key.getString("access_key_secret"), signed))) {
            throw Call.fail("SignatureNotMatch", "signature mismatch");
        }
        JSONObject group = JSON.parseObject(new String(inflate(call.body), StandardCharsets.UTF_8));
        JSONArray entries = group.getJSONArray("__logs__");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject log = new JSONObject(true);
            log.put("store", call.path.split("/")[1]);
            log.put("topic", group.getString("__topic__"));
            log.put("source", group.getString("__source__"));
            log.putAll(entries.getJSONObject(i));
            call.state.logs.add(log);
        }
        return new LockServer.Raw("application/json", new byte[0]);
    }

    private static String md5(byte[] bytes) {
        try {
            String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16).toUpperCase();
            StringBuilder padded = new StringBuilder();
            for (int i = hex.length(); i < 32; i++) {
                padded.append('0');
            }
            return padded.append(hex).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] inflate(byte[] body) {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && inflater.needsInput()) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            throw Call.fail("InvalidContent", "body is not deflated");
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
