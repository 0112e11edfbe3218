/*
 * Tests that the log client's upload reaches the log store only when it is signed with credentials
 * the server has issued. Each test starts a LockServer and stops it afterwards. The server's state
 * both holds the issued STS credentials and records the batches it accepted. The upload helper
 * builds one fixed batch, hands it to AliLogClient and blocks until the callback reports either
 * "ok" or the failure message.
 */
package cn.lorbevio.locker.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.bean.result.AliLogKey;
import cn.lorbevio.locker.utils.log.model.LogGroup;
import cn.lorbevio.locker.utils.log.model.LogGroupSerializer;
import cn.lorbevio.stub.server.LockServer;

/**
 * The log upload rule: a log batch reaches the log store (the host setting points it at the
 * stand-in) only when it is deflated and signed with STS credentials the server issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LogStoreUploadTest {
    /**
     * A fresh server for each test, so the issued credentials and stored logs of one test do not
     * carry into the next.
     */
    private LockServer server;

    @Before
    public void setUp() {
        server = LockServer.start();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, including failing ones, so the next setUp can start a
        // new one.
        server.stop();
    }

    /**
     * Builds a client key that expires one minute from now, so only the id, secret and token
     * decide whether it is accepted.
     */
    private static AliLogKey key(String id, String secret, String token) {
        AliLogKey key = new AliLogKey();
        key.setAccess_key_id(id);
        key.setAccess_key_secret(secret);
        key.setSecurity_token(token);
        key.setExpiration(System.currentTimeMillis() + 60_000);
        return key;
    }

    /** Uploads one batch; the outcome reported to the callback ("ok" or the failure). */
    private String upload(AliLogKey key) throws InterruptedException {
        LogGroup group = new LogGroup();
        group.addContent("BLE_LOCK(12:00:00.000)", "unlock failed: timeout");
        LogGroupSerializer serializer = new LogGroupSerializer("ALI_YUN_LOG", "phone-md5");
        serializer.setGroup(group);
        // The callback may run on another thread; the one-slot array carries its outcome out, and
        // the latch makes the test wait for it.
        final String[] outcome = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        AliLogClient.upload(key, serializer, new AliLogClient.UploadCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "ok";
                done.countDown();
            }

            @Override
            public void onFailure(String msg) {
                outcome[0] = msg;
                done.countDown();
            }
        });
        // Fails the test if neither callback runs within 10 s, instead of returning a null
        // outcome.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return outcome[0];
    }

    @Test
    public void onlyBatchesSignedWithIssuedCredentialsAreStored() throws Exception {
        JSONObject issued = new JSONObject();
        issued.put("access_key_id", "STS.test");
        issued.put("access_key_secret", "secret-1");
        issued.put("security_token", "token-1");
        issued.put("expiration", System.currentTimeMillis() + 60_000);
        // Registers the credentials as issued; the uploads below are judged against exactly these.
        server.state().stsCredentials.add(issued);

        // The id and token match but the secret does not, so the upload is refused with 401 and
        // nothing is stored.
        assertEquals("err_code 401", upload(key("STS.test", "wrong-secret", "token-1")));
        assertTrue(server.state().logs.isEmpty());

        // With all three values matching, the batch is stored once, and it holds both the log line
        // and the topic given to the serializer.
        assertEquals("ok", upload(key("STS.test", "secret-1", "token-1")));
        assertEquals(1, server.state().logs.size());
        assertTrue(server.state().logs.get(0).contains("unlock failed: timeout"));
        assertTrue(server.state().logs.get(0).contains("\"__topic__\":\"ALI_YUN_LOG\""));
    }
}
