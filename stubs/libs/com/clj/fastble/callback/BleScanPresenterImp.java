// Stand-in for FastBle (com.clj.fastble, the app's fork): how a scan start ended.
package com.clj.fastble.callback;

public interface BleScanPresenterImp {

    enum ScanResultType {
        Start_Success, Start_fail_ble_not_enable, Start_fail_already_Scaning
    }
}
