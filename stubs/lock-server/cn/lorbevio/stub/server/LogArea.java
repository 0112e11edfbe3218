// Stand-in for the app's cloud (see LockServer).
package cn.lorbevio.stub.server;

final class LogArea {

    private LogArea() {
    }

    static void register(LockServer server) {
    }
}
