// Stand-in for the app's cloud (see LockServer).
package cn.lorbevio.stub.server;

final class DeviceArea {

    private DeviceArea() {
    }

    static void register(LockServer server) {
    }
}
