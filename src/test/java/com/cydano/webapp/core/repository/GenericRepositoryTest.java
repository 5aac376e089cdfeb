/*
 * Tests calling a backend API by code through GenericRepository. When the request can be built, it
 * posts one encrypted field to the generic endpoint, and the refused answer is reported to the
 * listener. When building fails, only the listener hears of it and no request is sent.
 */
package com.cydano.webapp.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cydano.webapp.core.Backend;
import com.cydano.webapp.core.callback.CallbackListener;
import com.cydano.webapp.core.http.HttpResponse;
import com.cydano.webapp.core.http.HttpUtils;
import com.cydano.webapp.core.util.DeviceInfoUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 3: calling a backend API by code. */
@RunWith(RobolectricTestRunner.class)
public class GenericRepositoryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final GenericRepository repository = new GenericRepository(app);
    /**
     * Set by either listener method, so a test can tell success from failure and read the message.
     */
    private final String[] outcome = new String[1];
    private final CallbackListener listener = new CallbackListener() {
        @Override
        public void success(HttpResponse httpResponse) {
            outcome[0] = "answered";
        }

        @Override
        public void failure(String msg, Exception e) {
            outcome[0] = "failed: " + msg;
        }
    };
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        DeviceInfoUtils.getInstance().init(app);
        HttpUtils.getInstance().init(app);
        server = Backend.start();
    }

    @After
    public void tearDown() throws Exception {
        // The singleton is shared between tests and the second test gives it a null context, so it
        // is reset here.
        DeviceInfoUtils.getInstance().init(app);
        Backend.stop();
    }

    @Test
    public void getInfoPostsEncryptedFieldAndReportsRefusal() throws Exception {
        server.enqueue(Backend.answer(200, "ok", "{\"url\":\"https://game.example\"}"));
        JsonObject params = new JsonObject();
        params.addProperty("channel", "ch01");
        // The code "h5init" leads to a request on /generic/index/standard.
        repository.getInfo("h5init", params, listener);

        RecordedRequest request = Backend.take();
        assertEquals("/generic/index/standard", request.getPath());
        Backend.assertEncV2Body(request);
        Backend.await(() -> outcome[0] != null);
        // The answer is signed with a key the SDK does not accept, so the listener's failure
        // carries the tamper message.
        assertEquals("failed: 响应数据被篡改！", outcome[0]);
    }

    @Test
    public void failureWhileBuildingReachesOnlyTheListener() throws Exception {
        // Without a context the device fields cannot be read, so the request cannot be built.
        DeviceInfoUtils.getInstance().init(null);
        // With no listener, the same failure must pass without an exception.
        repository.getInfo("h5init", null, null);
        repository.getInfo("h5init", null, listener);
        // No wait is needed here: the failure is reported before getInfo returns.
        assertTrue(outcome[0].startsWith("failed: "));
        assertEquals(0, server.getRequestCount());
    }
}
