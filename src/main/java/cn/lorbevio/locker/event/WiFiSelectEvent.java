/*
 * Carries either a chosen WiFiInfo together with the list it came from, or only a first-time flag.
 * The two constructors fill separate fields, so receivers must know which form they got.
 */
package cn.lorbevio.locker.event;

import cn.lorbevio.locker.first.wifi.WiFiInfo;

import java.util.ArrayList;

/**
 * 选择wifi事件
 */
public class WiFiSelectEvent {
    private WiFiInfo selectedWiFi;
    private ArrayList<WiFiInfo> wiFiInfos;
    private boolean firstTime = true;

    /**
     * firstTime keeps its true default in this form.
     */
    public WiFiSelectEvent(WiFiInfo selectedWiFi, ArrayList<WiFiInfo> wiFiInfos) {
        this.selectedWiFi = selectedWiFi;
        this.wiFiInfos = wiFiInfos;
    }

    /**
     * Leaves selectedWiFi and wiFiInfos null, so in this form both getters return null.
     */
    public WiFiSelectEvent(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public WiFiInfo getSelectedWiFi() {
        return selectedWiFi;
    }

    public ArrayList<WiFiInfo> getWiFiInfos() {
        return wiFiInfos;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    @Override
    public String toString() {
        return "WiFiSelectEvent{" +
                "selectWiFiInfo = " + selectedWiFi +
                "wiFiInfos = " + wiFiInfos +
                "isFirstTime = " + firstTime +
                '}';
    }
}
