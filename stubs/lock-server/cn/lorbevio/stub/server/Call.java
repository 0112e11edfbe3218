// Stand-in for the app's cloud (see LockServer): one request as the server reads it.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameters from the query string, a form body, a multipart body (text parts; file parts go to
 * {@link #files}) or a JSON body; headers; the signed-in user from access_token.
 */
public class Call {

    /** A reply with an error code; the server answers it in the envelope. */
    public static class Fail extends RuntimeException {
        final String code;

        public Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final ServerState state;
    public final String path;
    public final String method;
    private final HttpExchange exchange;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** The body as sent. */
    public final byte[] body;

    Call(ServerState state, HttpExchange exchange, String path) throws IOException {
        this.state = state;
        this.exchange = exchange;
        this.path = path;
        this.method = exchange.getRequestMethod();
        parseForm(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (body.length == 0 || path.startsWith("logstores/")) {
            return;
        }
        if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (type.contains("json")) {
            JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            for (String key : json.keySet()) {
                params.put(key, json.getString(key));
            }
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public static Fail fail(String code, String message) {
        return new Fail(code, message);
    }

    /** True for the Retrofit client (it sends the app_version header), false for the xUtils ones. */
    public boolean isG2() {
        return header("app_version") != null;
    }

    /** "http://HOST:PORT/" as the app called it, for URLs the reply hands out. */
    public String baseUrl() {
        return "http://" + header("Host") + "/";
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value sent, or null when absent or empty. */
    public String param(String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    public String param(String name, String fallback) {
        String value = param(name);
        return value == null ? fallback : value;
    }

    /** The value sent; a missing one fails with CM0010. */
    public String need(String name) {
        String value = param(name);
        if (value == null) {
            throw fail("CM0010", "参数" + name + "不能为空");
        }
        return value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            throw fail("CM0011", "参数" + name + "格式错误");
        }
    }

    public long longParam(String name, long fallback) {
        try {
            return Long.parseLong(param(name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            throw fail("CM0011", "参数" + name + "格式错误");
        }
    }

    /**
     * The signed-in user: a missing, unknown or logged-out token fails with CM0003, a token
     * replaced by a sign-in on another phone with CM0001, an expired one with CM0002.
     */
    public JSONObject user() {
        String token = param("access_token");
        JSONObject session = token == null ? null : state.tokens.get(token);
        if (session == null || "logged_out".equals(session.getString("status"))) {
            throw fail("CM0003", "未登录或登录已过期");
        }
        if ("replaced".equals(session.getString("status"))) {
            throw fail("CM0001", "您的账号已在其他设备上登录");
        }
        if ("expired".equals(session.getString("status"))) {
            throw fail("CM0002", "登录已过期，请重新登录");
        }
        String userId = param("user_id");
        if (userId != null && !userId.equals(session.getString("user_id"))) {
            throw fail("CM0003", "未登录或登录已过期");
        }
        return state.users.get(session.getString("user_id"));
    }

    public String userId() {
        return user().getString("user_id");
    }

    /** The lock named by lock_id (or the given parameter) that the signed-in user holds a key to. */
    public JSONObject lock() {
        return lock("lock_id");
    }

    public JSONObject lock(String param) {
        String userId = userId();
        JSONObject lock = state.locks.get(need(param));
        if (lock == null || state.auth(lock.getString("lock_id"), userId) == null) {
            throw fail("U08001", "锁不存在或您没有该锁的钥匙");
        }
        return lock;
    }

    /** As {@link #lock()}, for what only the lock's owner (auth_type 20) may do. */
    public JSONObject ownLock() {
        JSONObject lock = lock();
        if (!"20".equals(state.auth(lock.getString("lock_id"), userId()).getString("auth_type"))) {
            throw fail("U08002", "只有户主可以操作");
        }
        return lock;
    }

    /** As {@link #lock()}, for what the owner or a member allowed to authorise (allow_auth Y) may do. */
    public JSONObject managedLock() {
        JSONObject lock = lock();
        JSONObject auth = state.auth(lock.getString("lock_id"), userId());
        if (!"20".equals(auth.getString("auth_type")) && !"Y".equals(auth.getString("allow_auth"))) {
            throw fail("U08003", "您没有管理该锁的权限");
        }
        return lock;
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            int at = head.indexOf("name=\"");
            String name = at < 0 ? "" : head.substring(at + 6, head.indexOf('"', at + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                int fileAt = head.indexOf("filename=\"");
                files.put(fileAt < 0 ? name : head.substring(fileAt + 10, head.indexOf('"', fileAt + 10)), bytes);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
