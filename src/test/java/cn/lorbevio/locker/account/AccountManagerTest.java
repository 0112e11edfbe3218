/*
 * Checks the app's session handling against the stub lock server that G1Start shares across tests.
 * Each test first signs in a new user with an activity on screen. It then either fires
 * AccountReceiver's token check or sends requests through HttpClient and ApiClient, and watches
 * both AccountManager and the server's token table. Token checks are observed through the
 * BleService start intents that Robolectric records. Network results arrive through callbacks and
 * are awaited with G1Start.waitFor, while server state is changed directly between steps to
 * expire, log out or replace the token.
 */
package cn.lorbevio.locker.account;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.xutils.http.RequestParams;

/** Keeping the login alive, and calls to the lock server carrying the session and keeping to their timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class AccountManagerTest {

    /**
     * Mobile number of the user created in logIn, compared later with what the user-info call
     * returns.
     */
    private String phone;

    @Before
    public void logIn() throws Exception {
        Robolectric.buildActivity(Activity.class).setup(); // a screen in front
        phone = G1Start.newUser();
        G1Start.logIn(phone);
    }

    /** The check interval handed to BleService's alarm after the last start of the service. */
    private static int scheduledInterval() {
        Intent intent;
        int interval = -1;
        // Drains the whole queue of recorded service starts, so each call sees only starts made
        // since the previous call. The last matching schedule wins, and -1 comes back when nothing
        // new was scheduled.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BleService.class.getName().equals(intent.getComponent().getClassName())
                    && "BleService.ACTION_SCHEDULE_TOKEN".equals(intent.getAction())) {
                interval = intent.getIntExtra("BleService.PARAM_TOKEN_INTERVAL_TIME", -1);
            }
        }
        return interval;
    }

    private static void alarmFires() {
        // Calls the receiver directly with the token-check action instead of waiting for a real
        // alarm.
        new AccountReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AccountReceiver.ACTION_CHECK_TOKEN));
    }

    @Test
    public void validTokenIsCheckedAgainIn12Hours() throws Exception {
        // The login in setUp already scheduled a check: 12 * 3600 = 43200, the interval in seconds
        // handed to BleService.
        assertEquals(12 * 3600, scheduledInterval());
        alarmFires();
        // The earlier schedule was consumed by the assertion above, so polling succeeds only once
        // the check has run and scheduled again with the same interval.
        G1Start.waitFor(() -> scheduledInterval() == 12 * 3600);
    }

    @Test
    public void timedOutTokenLogsInAgain() throws Exception {
        final String old = AccountManager.getToken();
        // Marks the current token timed out on the server, so the check can only end with a
        // different token from a fresh sign-in.
        SERVER.state().expireToken(old);
        alarmFires();
        G1Start.waitFor(() -> !old.equals(AccountManager.getToken()));
        // The new token must exist on the server and be active, not merely differ from the old one
        // locally.
        assertEquals("active", SERVER.state().tokens.get(AccountManager.getToken()).getString("status"));
    }

    @Test
    public void loggedOutTokenOpensTheLoginScreen() throws Exception {
        // Unlike a timeout, a logged-out status must send the user to LoginActivity and leave no
        // stored password; null and empty both count as cleared.
        SERVER.state().tokens.get(AccountManager.getToken()).put("status", "logged_out");
        alarmFires();
        G1Start.open(LoginActivity.class);
        assertTrue(AccountManager.getLastLoginPassword() == null || AccountManager.getLastLoginPassword().isEmpty());
    }

    @Test
    public void requestsCarryTheSessionAndCm0001LogsOut() throws Exception {
        // One-slot array so the anonymous callback can hand the body back to the waiting test.
        final String[] reply = new String[1];
        HttpClient.request(new RequestParams(ApiUrls.USER_INFO_URL), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
            }

            @Override
            public void onFinished(String error) {
            }
        });
        G1Start.waitFor(() -> reply[0] != null);
        ApiResponse response = new ApiResponse(reply[0]);
        // HH0000 is the success code, and the returned mobile shows the request carried this
        // user's session.
        assertEquals("HH0000", response.getCode());
        assertEquals(phone, response.getData().getString("mobile"));

        String token = AccountManager.getToken();
        // Signing the same user in from a second device replaces the session, so the next request
        // with the old token gets CM0001.
        SERVER.state().signIn(G1Start.userId(phone), "another-phone");
        reply[0] = null;
        HttpClient.request(new RequestParams(ApiUrls.USER_INFO_URL), new HttpCallback() {
            @Override
            public void onSuccess(String r) {
                reply[0] = r;
            }

            @Override
            public void onFinished(String error) {
            }
        });
        // Waiting for the login screen also gives the second reply time to arrive; on CM0001 the
        // app must log out and drop the old token.
        G1Start.open(LoginActivity.class);
        assertEquals("CM0001", new ApiResponse(reply[0]).getCode());
        assertNotEquals(token, AccountManager.getToken());
        assertNotNull(reply[0]);
    }

    @Test
    public void aRequestWithItsOwnTimeoutGivesUpWhenTheReplyIsLate() throws Exception {
        // This route answers after 3000 ms, three times the 1000 ms timeout passed below, so the
        // request can only end by timing out.
        SERVER.route("late.do", call -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            return null;
        });
        final boolean[] timedOut = new boolean[1];
        ApiClient.requestWithTimeout(SERVER.baseUrl() + "late.do", null, new ResponseCallback() {
            @Override
            public void onRequestTimeout() {
                timedOut[0] = true;
            }
        }, 1000L);
        G1Start.waitFor(() -> timedOut[0]);
    }
}
