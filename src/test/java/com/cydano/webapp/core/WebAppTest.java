/*
 * Drives the SDK's entry point against a MockWebServer whose answers are signed with a key the SDK
 * does not accept. The first test checks three things: init sends the init and activation requests
 * with their headers, both answers are refused, and a second init is ignored. The second test
 * checks that activation is skipped once the first-launch flag is set, and that the flag stays
 * unset after a refused answer.
 */
package com.cydano.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cydano.webapp.core.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 1 and 2. WebApp initialises once per sandbox, so init runs first (methods by name). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebAppTest {
    /**
     * Also the suffix of the first-launch preference key used in the activation test.
     */
    private static final String APP_ID = "1001";
    private MockWebServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so request counts start at zero in every test.
        server = Backend.start();
        Backend.answerEveryRequest("{\"url\":\"https://game.example/play?id=1\"}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    @Test
    public void a_initPostsEncryptedRequestAndRefusesUnsignedAnswer() throws Exception {
        String[] gameUrl = new String[1];
        WebApp.getInstance().init(activity, APP_ID, "ch01", url -> gameUrl[0] = url);

        Map<String, RecordedRequest> byPath = new HashMap<>();
        // The two requests can arrive in either order, so they are keyed by path.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = Backend.take();
            byPath.put(request.getPath(), request);
        }
        RecordedRequest init = byPath.get("/generic/index/standard");
        assertNotNull(init);
        assertNotNull(byPath.get("/reported/activate/info"));
        assertEquals("v2", init.getHeader("Rsa-Version"));
        assertNotNull(init.getHeader("R-Token"));
        assertNotNull(init.getHeader("Language"));
        assertNotNull(init.getHeader("Time-Zone"));

        // Both answers (init and activation) are refused: the stand-in cannot sign with the backend's key.
        Backend.await(() -> ShadowToast.shownToastCount() == 2);
        // The latest of the two toasts carries the tamper message, and the game URL callback was
        // not called.
        assertEquals("响应数据被篡改！", ShadowToast.getTextOfLatestToast());
        assertNull(gameUrl[0]);

        // Nothing is sent even with another id and channel, so the first init is the one that
        // holds.
        WebApp.getInstance().init(activity, "2002", "ch02", url -> gameUrl[0] = url);
        Backend.pause(300);
        assertEquals("a second init sends nothing", 2, server.getRequestCount());
    }

    @Test
    public void b_activationIsSentUntilAccepted() throws Exception {
        String key = "first_launch_" + APP_ID;
        // A stored true marks the game as activated, so activate must not reach the server.
        PreferenceUtils.putBoolean(key, true);
        WebApp.getInstance().activate();
        Backend.pause(300);
        assertEquals("an activated game sends nothing", 0, server.getRequestCount());

        PreferenceUtils.remove(key);
        WebApp.getInstance().activate();
        assertEquals("/reported/activate/info", Backend.take().getPath());
        Backend.await(() -> "响应数据被篡改！".equals(ShadowToast.getTextOfLatestToast()));
        // The refused answer leaves the flag unset, so activation is tried again on a later call.
        assertFalse(PreferenceUtils.getBoolean(key, false));
    }
}
