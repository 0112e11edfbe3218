/*
 * Drives the gateway screens against G1Start's shared SERVER, and in one test against a
 * SimulatedLock. A test creates a user and gives it a key, adds gateway nodes to the server state,
 * and logs in. It then opens the lock list's gateway tab and follows each started screen with
 * G1Start.open. Each test builds its node and key numbers with System.nanoTime() % 200, so tests
 * that share the server get varied numbers. The lock field is set by one test only, and detachLock
 * releases it after each test.
 */
package cn.lorbevio.locker.newble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.newble.gateway.AddGatewayCommentActivity;
import cn.lorbevio.locker.newble.gateway.GatewayDetailActivity;
import cn.lorbevio.locker.newble.gateway.GatewayLeadPageActivity;
import cn.lorbevio.locker.newble.gateway.InstallGatewayActivity;
import cn.lorbevio.locker.newble.gateway.InstallGatewayWifiActivity;
import cn.lorbevio.locker.newble.gateway.Node;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.stub.device.SimulatedLock;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A gateway found nearby is added from the gateway tab; the gateway tab of the lock list lists the user's gateways; one is renamed and removed
 * from its details.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    /** The lock list binds the BLE service. */
    @Before
    public void bindBleService() {
        G1Start.bindBleService();
    }

    /**
     * Null except in gatewayFoundNearbyIsAdded, hence the null check before detaching.
     */
    private SimulatedLock lock;

    @After
    public void detachLock() {
        if (lock != null) {
            lock.detach();
        }
    }

    /** Opens the lock list as the home does and its 网关 tab; waits for the one gateway and the footer. */
    private static ListView openGatewayTab() throws Exception {
        Bundle extra = new Bundle();
        // PARAM_NORMAL_MODE is passed inside an "extra" bundle, which is how the home opens the
        // list.
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        LockerListActivity list = Robolectric.buildActivity(LockerListActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        // The tab cannot be clicked until the category bar is visible.
        G1Start.waitFor(() -> list.findViewById(R.id.category_layout).getVisibility() == android.view.View.VISIBLE);
        list.findViewById(R.id.cat_gateway_list).performClick();
        ListView gateways = (ListView) list.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        // Two rows: the single gateway and the footer used to add one.
        G1Start.waitFor(() -> gateways.getAdapter().getCount() == 2);
        return gateways;
    }

    @Test
    public void gatewayIsRenamedAndRemovedFromItsDetails() throws Exception {
        String phone = G1Start.newUser();
        G1Start.addValidKey(phone, "10.1." + (System.nanoTime() % 200) + ".8", 1);
        // addGateway returns the server's live node, so the rename and removal are read straight
        // from it later.
        JSONObject node = G1Start.SERVER.state().addGateway(G1Start.userId(phone), "20.1.1." + (System.nanoTime() % 200), "Hall gateway");
        G1Start.logIn(phone);
        ListView gateways = openGatewayTab();
        assertEquals("Hall gateway", ((Node) gateways.getAdapter().getItem(0)).getRemark_name());
        shadowOf(gateways).performItemClick(0);
        // The item click only records the start, and G1Start.open builds the detail screen from
        // it.
        GatewayDetailActivity detail = G1Start.open(GatewayDetailActivity.class);
        android.widget.EditText remark = ((CommonItemView) detail.findViewById(R.id.gd_remark)).getmCenterEdit();
        G1Start.waitFor(() -> "Hall gateway".equals(remark.getText().toString()));
        remark.setText("Porch gateway");
        detail.findViewById(R.id.gd_save).performClick();
        G1Start.waitFor(() -> "Porch gateway".equals(node.getString("remark_name")));
        detail.findViewById(R.id.gd_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Deletion is confirmed on the server when the node leaves the nodes list, before the
        // success dialog is checked.
        G1Start.waitFor(() -> !G1Start.SERVER.state().nodes.contains(node));
        String deleted = detail.getString(R.string.gateway_delete_success);
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content) != null
                && deleted.equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();
        G1Start.waitFor(() -> detail.isFinishing());
    }

    @Test
    public void gatewayDetailsShowTheSavedRegion() throws Exception {
        String phone = G1Start.newUser();
        G1Start.addValidKey(phone, "10.1." + (System.nanoTime() % 200) + ".7", 1);
        JSONObject node = G1Start.SERVER.state().addGateway(G1Start.userId(phone), "20.4.4." + (System.nanoTime() % 200), "Gate gateway");
        // The region code is set on the node before login. newAddressData supplies the names that
        // the detail screen shows for that code.
        node.put("region_code", "440305");
        G1Start.newAddressData();
        G1Start.logIn(phone);
        ListView gateways = openGatewayTab();
        shadowOf(gateways).performItemClick(0);
        GatewayDetailActivity detail = G1Start.open(GatewayDetailActivity.class);
        android.widget.EditText region = detail.findViewById(R.id.region_code);
        G1Start.waitFor(() -> "广东省 深圳市 南山区".equals(region.getText().toString()));
    }

    @Test
    public void scanStoppedAndStartedAgainKeepsScanning() throws Exception {
        // The controller is kept so that the screen's lifecycle can be ended at the close of the
        // test.
        org.robolectric.android.controller.ActivityController<InstallGatewayActivity> screen = Robolectric.buildActivity(InstallGatewayActivity.class).setup();
        InstallGatewayActivity install = screen.get();
        android.widget.Button scan = install.findViewById(R.id.scan_locker_btn);
        String stop = install.getString(R.string.stop_scan_locker);
        // Scanning starts by itself, and the button then shows the stop label.
        G1Start.waitFor(() -> stop.equals(scan.getText().toString()));
        scan.performClick();
        // The first click stops the scan and the second starts it again. The sleep and idle let
        // any delayed work run before the label is checked.
        scan.performClick();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(stop, scan.getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void gatewayFoundNearbyIsAdded() throws Exception {
        String phone = G1Start.newUser();
        G1Start.addValidKey(phone, "10.1." + (System.nanoTime() % 200) + ".9", 1);
        G1Start.SERVER.state().addGateway(G1Start.userId(phone), "20.2.2." + (System.nanoTime() % 200), "Old gateway");
        G1Start.logIn(phone);
        String nodeNo = "20.3.3." + (System.nanoTime() % 200);
        // The simulated device uses nodeNo as its number, so the found gateway can be matched to
        // the server node afterwards.
        lock = new SimulatedLock(nodeNo, "AA:BB:CC:00:A0:01", 160).attach();
        lock.networks.put("Office", "gw-pass1");
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        ListView gateways = openGatewayTab();
        // the footer under the list
        gateways.getAdapter().getView(1, null, gateways).performClick();
        GatewayLeadPageActivity lead = G1Start.open(GatewayLeadPageActivity.class);
        lead.findViewById(R.id.confirm).performClick();
        InstallGatewayActivity install = G1Start.open(InstallGatewayActivity.class);
        ListView found = install.findViewById(R.id.locker_list);
        // Exactly one device must be found.
        G1Start.waitFor(() -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        AddGatewayCommentActivity comment = G1Start.open(AddGatewayCommentActivity.class);
        ((android.widget.EditText) comment.findViewById(R.id.locker_comment)).setText("Stair gateway");
        comment.findViewById(R.id.save).performClick();
        InstallGatewayWifiActivity wifi = G1Start.open(InstallGatewayWifiActivity.class);
        JSONObject added = null;
        // Finds the node the save added by its number, and the last match wins.
        for (JSONObject one : G1Start.SERVER.state().nodes) {
            if (nodeNo.equals(one.getString("node_no"))) {
                added = one;
            }
        }
        assertEquals("Stair gateway", added.getString("remark_name"));
        assertEquals(G1Start.userId(phone), added.getString("user_id"));
        // The Wi-Fi step receives the node number in its "extra" bundle.
        assertEquals(nodeNo, wifi.getIntent().getBundleExtra("extra").getString("NODE_NO"));
        // then onto the Wi-Fi
        ListView networks = wifi.findViewById(R.id.wifi_list);
        // Holds the row index of "Office", or -1 until it appears. The list fills in the
        // background, so every poll scans the adapter again.
        int[] office = {-1};
        G1Start.waitFor(() -> {
            for (int i = 0; networks.getAdapter() != null && i < networks.getAdapter().getCount(); i++) {
                if ("Office".equals(((cn.lorbevio.locker.first.wifi.WifiAdapter) networks.getAdapter()).getWifiInfo(i).getSsId())) {
                    office[0] = i;
                }
            }
            return office[0] >= 0;
        });
        shadowOf(networks).performItemClick(office[0]);
        // The password dialog is recognised by its locker_comment field.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment) != null);
        android.app.Dialog password = ShadowDialog.getLatestDialog();
        ((android.widget.TextView) password.findViewById(R.id.locker_comment)).setText("gw-pass1");
        password.findViewById(R.id.confirm).performClick();
        // The simulated device reports that it is linked to "Office", which proves the password
        // reached it.
        G1Start.waitFor(() -> lock.wifiLinked && "Office".equals(lock.wifiSsid));
    }
}
