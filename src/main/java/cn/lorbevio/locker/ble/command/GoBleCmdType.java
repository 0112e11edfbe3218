/*
 * Maps each named command to the bytes BleCmd builds for it, with any parameters kept on the enum
 * constant itself. A caller sets the parameters through the chained setters, then calls getData.
 * Each constant is a single shared instance, so a value stays set until it is overwritten, and
 * setting and reading must happen together for one send. Commands without parameters ignore the
 * stored fields.
 */
package cn.lorbevio.locker.ble.command;

import cn.lorbevio.locker.ble.cmd.BleCmd;

/**
 * The commands the G2 code sends by name. The parameters live on the constant and are set right
 * before each send; getData builds the command body for the lock BleCmd targets.
 */
public enum GoBleCmdType {
    FETCH_KEY, FETCH_KEY_SUC, QUERY_PROJECT_PWD, SET_LOCK_INSTALLPWD, SET_FUNCTION_PWD, SET_TIME,
    GET_POWER, GET_HISTORY, GET_HISTORY_SUC, QUERY_ADD_FINGER_STATUS, QUERY_DOOR_CARD_ADD_STATUS,
    SET_DOOR_CARD_RESULT, BEGIN_UPDATE, CHECK_CODE, QUERY_WIFI_SSID, SET_WIFI_PWD,
    QUERY_WIFI_LINK_STATUS, SET_WIFI_RESULT, SET_DISCONNECT_WIFI, QUERY_VOICE_MODE, SET_VOICE_MODE,
    SET_AUDIO_SIZE;

    /**
     * Shared by the integer commands, and also holds the length for the length-plus-bytes
     * commands.
     */
    private int param;
    /**
     * Only SET_FUNCTION_PWD reads it, as base64 text.
     */
    private String text;
    /**
     * first and second are read only by BEGIN_UPDATE.
     */
    private short first;
    private short second;
    private byte[] data;

    public GoBleCmdType setParam(int param) {
        this.param = param;
        return this;
    }

    public GoBleCmdType setParam(String text) {
        this.text = text;
        return this;
    }

    /**
     * Stores into the same field as setParam(int), so either name gives the same result.
     */
    public GoBleCmdType setParams(int param) {
        this.param = param;
        return this;
    }

    public GoBleCmdType setParams(short first, short second) {
        this.first = first;
        this.second = second;
        return this;
    }

    /**
     * Used by SET_LOCK_INSTALLPWD, CHECK_CODE and SET_WIFI_PWD, which pass the length and the
     * bytes on to BleCmd together.
     */
    public GoBleCmdType setParams(int length, byte[] data) {
        this.param = length;
        this.data = data;
        return this;
    }

    public GoBleCmdType setData(int length, byte[] data) {
        return setParams(length, data);
    }

    /**
     * Builds a new body on each call from whatever the parameter fields hold at that moment; a
     * null result means there is no body, as for SET_FUNCTION_PWD without text.
     */
    public byte[] getData() {
        switch (this) {
            case FETCH_KEY:
                return BleCmd.fetchKey();
            case FETCH_KEY_SUC:
                // The flag is fixed to true for this name.
                return BleCmd.fetchKeySucc(true);
            case QUERY_PROJECT_PWD:
                return BleCmd.queryProjectPwd();
            case SET_LOCK_INSTALLPWD:
                return BleCmd.setLockInstallPwd(param, data);
            case SET_FUNCTION_PWD:
                // The server's command (func_pwd_command, base64), sent as it is.
                return text == null ? null : android.util.Base64.decode(text, android.util.Base64.DEFAULT);
            case SET_TIME:
                return BleCmd.setTime();
            case GET_POWER:
                return BleCmd.getPower();
            case GET_HISTORY:
                return BleCmd.getHistory();
            case GET_HISTORY_SUC:
                return BleCmd.getHistorySuc();
            case QUERY_ADD_FINGER_STATUS:
                // The finger-add status query is built by querySetOpenDoorResult from param.
                return BleCmd.querySetOpenDoorResult(param);
            case QUERY_DOOR_CARD_ADD_STATUS:
                return BleCmd.queryOpLockCard();
            case SET_DOOR_CARD_RESULT:
                return BleCmd.setOpCardResult(param);
            case BEGIN_UPDATE:
                return BleCmd.beginUpdate(first, second);
            case CHECK_CODE:
                return BleCmd.setCheckCode(param, data);
            case QUERY_WIFI_SSID:
                return BleCmd.queryWifiSSID();
            case SET_WIFI_PWD:
                return BleCmd.setWifiPwd(param, data);
            case QUERY_WIFI_LINK_STATUS:
                return BleCmd.queryWifiLinkStatus();
            case SET_WIFI_RESULT:
                return BleCmd.setWifiResult(param);
            case SET_DISCONNECT_WIFI:
                return BleCmd.setDisconnWifi(param);
            case QUERY_VOICE_MODE:
                return BleCmd.queryLockAudioMode();
            case SET_VOICE_MODE:
                return BleCmd.setLockAudioMode(param);
            case SET_AUDIO_SIZE:
                return BleCmd.setLockAudioSize(param);
            // Every constant has its own case, so only a constant added without one would reach
            // this.
            default:
                return null;
        }
    }
}
