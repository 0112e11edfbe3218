// Stand-in for the app's cloud (see LockServer).
package cn.lorbevio.stub.server;

final class RecordArea {

    private RecordArea() {
    }

    static void register(LockServer server) {
    }
}
