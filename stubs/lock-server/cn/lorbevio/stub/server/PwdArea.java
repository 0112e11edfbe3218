// Stand-in for the app's cloud (see LockServer).
package cn.lorbevio.stub.server;

final class PwdArea {

    private PwdArea() {
    }

    static void register(LockServer server) {
    }
}
