/*
 * Counts what StatService and AVAnalytics report as recorded, before and after a full activity
 * lifecycle and one event with both flags off. It then switches on only the Baidu flag for a
 * single event, to show that the entry reaches Baidu alone.
 */
package cn.lorbevio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.avos.avoscloud.AVAnalytics;
import com.baidu.mobstat.StatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorbevio.base.utils.StatisticUtil;

/**
 * Page and event statistics stay on the phone while both services are switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticUtilTest {

    @Test
    public void nothingIsSentWhileBothServicesAreOff() {
        // Counts are compared rather than expecting empty lists, so entries recorded before this
        // test do not matter.
        int baidu = StatService.getRecorded().size();
        int leanCloud = AVAnalytics.getRecorded().size();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        Robolectric.buildActivity(WebViewActivity.class, intent).setup().pause().stop().destroy();
        StatisticUtil.onEvent("UNLOCK", null);

        assertEquals(baidu, StatService.getRecorded().size());
        assertEquals(leanCloud, AVAnalytics.getRecorded().size());

        StatisticUtil.BAIDU_ENABLE = true;
        try {
            StatisticUtil.onEvent("UNLOCK", null);
        } finally {
            // The flag is static; finally restores it even if onEvent throws, so later tests see
            // both services off again.
            StatisticUtil.BAIDU_ENABLE = false;
        }
        String last = StatService.getRecorded().get(StatService.getRecorded().size() - 1);
        // The entry itself is the failure message, so a mismatch shows what was recorded.
        assertTrue(last, last.startsWith("event UNLOCK {"));
        assertEquals(leanCloud, AVAnalytics.getRecorded().size());
    }
}
