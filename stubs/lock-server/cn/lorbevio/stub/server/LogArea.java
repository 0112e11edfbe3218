// Stand-in for the app's cloud (see LockServer) and its log store: STS credentials, and the log
// store's upload path that takes the app's signed, deflated log groups.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An upload is taken (200) only when its Authorization "LOG id:signature" is the HMAC-SHA1 of the
 * request under the secret of credentials issued here and not expired, its security token is theirs
 * and its Content-MD5 matches the body; otherwise 401 or 400.
 */
final class LogArea {

    static final long VALIDITY = 3600 * 1000L;

    private LogArea() {
    }

    static void register(LockServer server) {
        server.route("common/log/sts_credentials.do", call -> {
            call.user();
            JSONObject key = new JSONObject(true);
            key.put("access_key_id", "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            key.put("access_key_secret", UUID.randomUUID().toString().replace("-", ""));
            key.put("security_token", UUID.randomUUID().toString().replace("-", ""));
            key.put("expiration", System.currentTimeMillis() + VALIDITY);
            call.state.stsCredentials.add(key);
            return key;
        });
        server.route("logstores/android_store/shards/lb", LogArea::upload);
        server.route("logstores/dev_store/shards/lb", LogArea::upload);
    }

    private static Object upload(Call call) {
        String authorization = String.valueOf(call.header("Authorization"));
        if (!authorization.startsWith("LOG ") || !authorization.contains(":")) {
            return status(401, "no authorization");
        }
        String keyId = authorization.substring(4, authorization.indexOf(':'));
        JSONObject key = ServerState.first(call.state.stsCredentials, "access_key_id", keyId);
        if (key == null || key.getLongValue("expiration") < System.currentTimeMillis()
                || !key.getString("security_token").equals(call.header("x-acs-security-token"))) {
            return status(401, "unknown or expired key");
        }
        byte[] body = call.body;
        if (!ServerState.md5Hex(body).equalsIgnoreCase(String.valueOf(call.header("Content-MD5")))) {
            return status(400, "Content-MD5 mismatch");
        }
        String toSign = "POST\n" + call.header("Content-MD5") + "\n" + call.header("Content-Type") + "\n"
                + call.header("Date") + "\n" + "x-acs-security-token:" + call.header("x-acs-security-token") + "\n"
                + "x-log-apiversion:" + call.header("x-log-apiversion") + "\n"
                + "x-log-bodyrawsize:" + call.header("x-log-bodyrawsize") + "\n"
                + "x-log-compresstype:" + call.header("x-log-compresstype") + "\n"
                + "x-log-signaturemethod:" + call.header("x-log-signaturemethod") + "\n" + "/" + call.path;
        if (!authorization.substring(authorization.indexOf(':') + 1).equals(hmacSha1(key.getString("access_key_secret"), toSign))) {
            return status(401, "signature mismatch");
        }
        // Only a zlib-deflated body is accepted here, whatever x-log-compresstype says, and it is
        // kept as one UTF-8 string; the real log service also takes lz4 bodies when that header
        // names lz4.
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(body);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            inflater.end();
            call.state.logs.add(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return status(400, "body is not deflated");
        }
        return status(200, "");
    }

    /**
     * Every reply is plain text in this stub, whereas the real log service reports errors as a
     * JSON body holding errorCode and errorMessage.
     */
    private static LockServer.Raw status(int status, String text) {
        return new LockServer.Raw(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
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
}
