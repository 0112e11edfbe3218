// Stand-in for the app's cloud (see LockServer).
package cn.lorbevio.stub.server;

final class SettingArea {

    private SettingArea() {
    }

    static void register(LockServer server) {
    }
}
