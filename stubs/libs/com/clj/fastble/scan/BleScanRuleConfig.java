// Stand-in for FastBle (com.clj.fastble): how long a scan runs and whether a found device is connected at once.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    public static final long DEFAULT_SCAN_TIME = 10000;

    private boolean autoConnect;
    private long scanTimeOut = DEFAULT_SCAN_TIME;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * This builder only sets the timeout and autoConnect. FastBle's builder also takes service
     * UUID, name and MAC filters.
     */
    public static class Builder {

        private boolean autoConnect;
        private long timeOut = DEFAULT_SCAN_TIME;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeout(long timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.autoConnect = autoConnect;
            config.scanTimeOut = timeOut;
            return config;
        }
    }
}
