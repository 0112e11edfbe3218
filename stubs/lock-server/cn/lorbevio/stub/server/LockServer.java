// Stand-in for the app's cloud (the lock maker's server that signs users in and commands locks): an
// in-memory HTTP server on a loopback port, answering each path the app calls from what the app sent
// before. Replies use the server's envelope {"rlt_code","rlt_msg","data"}.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code LockServer server = LockServer.start();} listens on 127.0.0.1 at a free port (the same one
 * for every server of the JVM while it is free) and sets the
 * system property {@code lock.server} to its base URL; {@link #state()} holds everything it stored
 * and the seeding helpers; {@link #stop()} frees the port and clears the property.
 */
public class LockServer {

    public static final String PROPERTY = "lock.server";
    public static final String OK = "HH0000";

    /** One path's answer: returns the reply's "data" (null for none, or a {@link Raw} body). */
    public interface Route {
        Object answer(Call call);
    }

    /** A reply that is no envelope: an image, a file, a page. */
    public static final class Raw {
        final int status;
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this(200, contentType, bytes);
        }

        public Raw(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final ServerState state = new ServerState();
    private final List<String> calls = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();
    private HttpServer http;
    private static int lastPort;

    public static LockServer start() {
        LockServer server = new LockServer();
        UserArea.register(server);
        SystemArea.register(server);
        LockArea.register(server);
        GatewayArea.register(server);
        PwdArea.register(server);
        DeviceArea.register(server);
        RecordArea.register(server);
        SettingArea.register(server);
        LogArea.register(server);
        CommandArea.register(server);
        server.http = bind(lastPort);
        lastPort = server.http.getAddress().getPort();
        server.http.createContext("/", server::handle);
        server.http.start();
        System.setProperty(PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * The app keeps the host it read at class load (network/Urls, the Retrofit client), so every
     * server of this JVM takes the port of the first one when it is free.
     */
    private static HttpServer bind(int port) {
        try {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            if (port != 0) {
                return bind(0);
            }
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (baseUrlOrNull() != null && baseUrlOrNull().equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private String baseUrlOrNull() {
        return http == null ? null : baseUrl();
    }

    public ServerState state() {
        return state;
    }

    /** Paths called so far, oldest first (without the leading "/"). */
    public List<String> calls() {
        synchronized (state) {
            return new ArrayList<>(calls);
        }
    }

    /** Addresses called so far, oldest first: each path with its query, as sent. */
    public List<String> addresses() {
        synchronized (state) {
            return new ArrayList<>(addresses);
        }
    }

    /** Registers the answer to a path (no leading "/"); the areas call this. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Route route = routes.get(path);
            Object data;
            String code = OK;
            String message = "成功";
            synchronized (state) {
                calls.add(path);
                addresses.add(exchange.getRequestURI().toString());
                if (route == null && state.files.containsKey(path)) {
                    byte[] file = state.files.get(path);
                    reply(exchange, 200, path.endsWith(".html") ? "text/html;charset=utf-8"
                            : path.endsWith(".png") ? "image/png" : "application/octet-stream", file);
                    return;
                }
                if (route == null) {
                    reply(exchange, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Call call = new Call(state, exchange, path);
                try {
                    data = route.answer(call);
                } catch (Call.Fail fail) {
                    data = null;
                    code = fail.code;
                    message = fail.getMessage();
                }
            }
            if (data instanceof Raw) {
                reply(exchange, ((Raw) data).status, ((Raw) data).contentType, ((Raw) data).bytes);
                return;
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("rlt_code", code);
            envelope.put("rlt_msg", message);
            envelope.put("data", data);
            // the same outcome as the older screens read it (first/setting: resCode/resMsg; setting/*UserPhone: errno/msg)
            envelope.put("resCode", OK.equals(code) ? 0 : 1);
            envelope.put("resMsg", message);
            envelope.put("errno", OK.equals(code) ? 0 : 1);
            envelope.put("msg", message);
            String json = JSON.toJSONString(envelope, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect);
            reply(exchange, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // no kept-alive connections, so none outlives a stopped server
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
