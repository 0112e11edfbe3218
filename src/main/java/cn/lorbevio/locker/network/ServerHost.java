package cn.lorbevio.locker.network;

/**
 * The host setting: the system property "lock.server" (a base URL such as
 * "http://127.0.0.1:8080/") points every server host the code names at one machine. Without it
 * each host keeps the default written beside it.
 */
public class ServerHost {
    public static final String PROPERTY = "lock.server";

    public static String host(String writtenDefault) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.trim().length() == 0) {
            return writtenDefault;
        }
        server = server.trim();
        return server.endsWith("/") ? server : server + "/";
    }
}
