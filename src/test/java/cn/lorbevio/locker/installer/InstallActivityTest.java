/*
 * Drives the lock installer form under Robolectric against the shared stub SERVER state. Its
 * installerIds list decides whether the confirm step accepts an id, and its uploads list records
 * each install request. Each test opens the form through open, and most go through confirmed,
 * which registers the installer id, types it, taps confirm and waits for the property rows. A test
 * then fills fields and taps install, and either reads the newest upload's params or checks that a
 * dialog stopped the flow first. Because uploads is shared across tests, each test notes its size
 * before tapping install and reads the entry at that index.
 */
package cn.lorbevio.locker.installer;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The installer form of a new lock, as the binding screen opens it (request 257). */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {

    /**
     * The lock number travels inside a nested Bundle stored under the key "extra" of the intent.
     */
    private InstallActivity open(String lockNo) {
        Bundle extra = new Bundle();
        extra.putString("InstallActivity.PARAM_LOCKER_NO", lockNo);
        // setup drives the activity through its whole start-up lifecycle, so the returned form
        // already has its views inflated and findViewById works on it.
        return Robolectric.buildActivity(InstallActivity.class, new Intent().putExtra("extra", extra)).setup().get();
    }

    /** The form with a known installer's id confirmed, its property rows shown. */
    private InstallActivity confirmed(String lockNo, String installerId) throws Exception {
        // The id must be on the server before the confirm tap; unknownInstallerKeepsTheFormClosed
        // shows that an unregistered id leaves the rows hidden.
        SERVER.state().installerIds.add(installerId);
        InstallActivity form = open(lockNo);
        ((EditText) form.findViewById(R.id.installer_id)).setText(installerId);
        form.findViewById(R.id.installer_id_confirm).performClick();
        // The confirm check answers asynchronously, so the helper polls until the property section
        // becomes visible instead of asserting right after the click.
        G1Start.waitFor(() -> form.findViewById(R.id.property).getVisibility() == View.VISIBLE);
        return form;
    }

    @Test
    public void knownInstallerRecordsTheInstallation() throws Exception {
        InstallActivity form = confirmed("10.7.0.1", "INS-7");

        ((EditText) form.findViewById(R.id.room_id)).setText("1203");
        // Tapping the district field opens a popup of three wheels, and the application's latest
        // popup window is that picker.
        form.findViewById(R.id.address_district).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.country)).scrollTo(0);
        ((WheelView) picker.findViewById(R.id.city)).scrollTo(0);
        ((WheelView) picker.findViewById(R.id.ccity)).scrollTo(1);
        // Wheel rows 0, 0 and 1 give this province, city and district text, joined by single
        // spaces, which is the form the district value takes.
        assertEquals("北京市 北京市 西城区", ((TextView) form.findViewById(R.id.address_district)).getText().toString());
        ((RadioButton) form.findViewById(R.id.door_inside)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.right_outside)).setChecked(true);
        // Noting the count lets the request made by this tap be found at index before, even when
        // earlier tests left uploads behind.
        int before = SERVER.state().uploads.size();
        form.findViewById(R.id.install).performClick();
        G1Start.waitFor(() -> SERVER.state().uploads.size() > before);
        JSONObject params = SERVER.state().uploads.get(before).getJSONObject("params");
        assertEquals("10.7.0.1", params.getString("lockerNo"));
        assertEquals("1203", params.getString("roomId"));
        // With these radio choices, door inside is sent as mDoorType "1" and right outside as
        // mInstallType "2".
        assertEquals("1", params.getString("mDoorType"));
        assertEquals("2", params.getString("mInstallType"));
        // After the upload succeeds the form finishes itself and hands RESULT_OK back to the
        // screen that opened it.
        G1Start.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** Taps a wheel's row by its text. */
    private static void tap(View picker, int wheel, String row) {
        // Only the wheel's current child views are searched, so a row that is not laid out fails
        // the same way as a missing one.
        WheelView view = (WheelView) picker.findViewById(wheel);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (row.equals(((TextView) view.getChildAt(i)).getText().toString())) {
                view.getChildAt(i).performClick();
                return;
            }
        }
        // The failure names the row text that no child showed.
        throw new AssertionError(row + " not shown");
    }

    @Test
    public void tappedRegionIsSent() throws Exception {
        InstallActivity form = confirmed("10.7.0.4", "INS-9");
        form.findViewById(R.id.address_district).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Rows are picked by their visible text, not by index; the district sent is the three
        // tapped texts joined by spaces.
        tap(picker, R.id.country, "广东省");
        tap(picker, R.id.city, "广州市");
        tap(picker, R.id.ccity, "荔湾区");
        ((RadioButton) form.findViewById(R.id.door_inside)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.right_outside)).setChecked(true);
        int before = SERVER.state().uploads.size();
        form.findViewById(R.id.install).performClick();
        G1Start.waitFor(() -> SERVER.state().uploads.size() > before);
        assertEquals("广东省 广州市 荔湾区", SERVER.state().uploads.get(before).getJSONObject("params").getString("district"));
    }

    @Test
    public void noDistrictPickedIsRefusedBeforeTheServer() throws Exception {
        // Room, address detail and both radio choices are filled, but no district is picked.
        InstallActivity form = confirmed("10.7.0.3", "INS-8");
        ((EditText) form.findViewById(R.id.room_id)).setText("1204");
        ((EditText) form.findViewById(R.id.address_detail)).setText("1号楼");
        ((RadioButton) form.findViewById(R.id.door_inside)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.right_outside)).setChecked(true);
        int before = SERVER.state().uploads.size();
        // The missing district is caught by the form itself, so the dialog exists right after the
        // click and no waiting is needed.
        form.findViewById(R.id.install).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content);
        assertEquals("请选择所在区域", message.getText().toString());
        // The upload count is unchanged, so the server was never asked.
        assertEquals(before, SERVER.state().uploads.size());
    }

    @Test
    public void unknownInstallerKeepsTheFormClosed() throws Exception {
        // The id "NOBODY" is never added to installerIds.
        InstallActivity form = open("10.7.0.2");
        ((EditText) form.findViewById(R.id.installer_id)).setText("NOBODY");
        form.findViewById(R.id.installer_id_confirm).performClick();
        // The rejection comes after an asynchronous check, so this polls, tolerating a null dialog
        // or a dialog without the text view in the meantime.
        G1Start.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_text_content);
            return message != null && "安装人员编号无效".equals(message.getText().toString());
        });
        // The property rows stay hidden after the rejection.
        assertTrue(form.findViewById(R.id.property).getVisibility() != View.VISIBLE);
    }
}
