// Stand-in for the app's cloud (see LockServer): server time, app and firmware versions, adverts,
// support status, help pages and served files, the installer page, organisations and work orders.
package cn.lorbevio.stub.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class SystemArea {

    private SystemArea() {
    }

    static void register(LockServer server) {
        server.route("common/server/timestamp.do", call -> {
            JSONObject data = new JSONObject();
            data.put("sys_time", System.currentTimeMillis() + call.state.clockOffsetMillis);
            return data;
        });
        server.route("system/app/latest_version", SystemArea::latestVersion);
        server.route("system/app/lock_latest_version", SystemArea::latestFirmware);
        server.route("system/app/lock_last_version", SystemArea::latestFirmware);
        server.route("system/app/ad_list", call -> {
            List<JSONObject> ads = new ArrayList<>();
            for (JSONObject ad : call.state.ads) {
                if (call.param("type") == null || call.param("type").equals(ad.getString("type"))) {
                    ads.add(ad);
                }
            }
            return ads;
        });
        server.route("common/app/support_status", call -> {
            JSONObject data = new JSONObject();
            data.put("support_status", call.state.supportStatus);
            data.put("android_url", call.state.appVersion == null ? "" : call.baseUrl() + call.state.appVersion.getString("path"));
            return data;
        });
        server.route("common/org/list.do", call -> {
            call.user();
            return ServerState.where(call.state.orgs, "type", call.param("type", "0"));
        });
        server.route("work/view.do", call -> {
            call.user();
            JSONObject work = ServerState.first(call.state.works, "send_no", call.need("send_no"));
            if (work == null) {
                throw Call.fail("U08090", "工单不存在");
            }
            return work;
        });
        // the installer's page: checks an installer id, or records an installation
        server.route("GET_INSTALL_ID_INFO.txt", call -> {
            String lockerNo = call.param("lockerNo");
            String installId = call.param("install_id", call.param("installId"));
            if (installId == null || !call.state.installerIds.contains(installId)) {
                throw Call.fail("U08091", "安装人员编号无效");
            }
            if (lockerNo != null) {
                JSONObject install = new JSONObject(true);
                install.put("path", call.path);
                install.put("params", new JSONObject(new java.util.HashMap<>(call.params)));
                call.state.uploads.add(install);
            }
            return null;
        });
    }

    /**
     * The version published (ServerState.publishAppVersion); version code 0 when none is. G2
     * (UpdateVersionInfoResult) shows version as the name, G1 (UpdateManager) reads it as the code.
     */
    private static Object latestVersion(Call call) {
        JSONObject data = new JSONObject(true);
        JSONObject published = call.state.appVersion;
        if (published == null) {
            data.put("code", 0);
            data.put("version_code", 0);
            data.put("upgrade_ways", new ArrayList<String>());
            data.put("force_update", "N");
            return data;
        }
        data.putAll(published);
        if (!call.isG2()) {
            data.put("version", published.get("code"));
        }
        data.put("url", call.baseUrl() + published.getString("path"));
        data.put("donwload_url", data.getString("url"));
        return data;
    }

    /**
     * The firmware published for the lock's type and hardware version (ServerState.publishFirmware);
     * when none is, the lock's own version.
     */
    private static Object latestFirmware(Call call) {
        JSONObject lock = call.param("lock_id") == null ? null : call.lock();
        String type = call.param("type", lock == null ? null : lock.getString("type"));
        String hardware = call.param("hardware_version", lock == null ? null : lock.getString("hardware_version"));
        JSONObject published = call.state.firmware.get(type + "/" + hardware);
        JSONObject data = new JSONObject(true);
        if (published == null) {
            if (lock == null) {
                throw Call.fail("U08092", "暂无固件");
            }
            data.put("type", lock.get("type"));
            data.put("hardware_version", lock.get("hardware_version"));
            data.put("software_version", lock.get("software_version"));
            data.put("description", "");
            data.put("upgrade_way", new ArrayList<String>());
            return data;
        }
        data.putAll(published);
        data.put("donwload_url", call.baseUrl() + published.getString("path"));
        data.put("download_url", data.getString("donwload_url"));
        data.put("url", data.getString("donwload_url"));
        return data;
    }

    /** A plain PNG of one colour. */
    static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
