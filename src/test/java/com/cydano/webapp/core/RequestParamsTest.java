/*
 * Checks the common request parameters in their JSON, map and query-string forms, with the SDK's
 * channel cleared and then restored.
 */
package com.cydano.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydano.webapp.core.http.RequestParams;
import com.cydano.webapp.core.util.DeviceInfoUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Job 5: the common request parameters. */
@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    @Test
    public void commonParamsInThreeForms() {
        // Device fields are read through this singleton, so it needs a context before the
        // parameters are built.
        DeviceInfoUtils.getInstance().init(RuntimeEnvironment.getApplication());
        WebApp sdk = WebApp.getInstance();
        String channel = sdk.channel;
        // A null channel must come out as an empty string, not as a missing key, in both the JSON
        // and the map.
        sdk.channel = null;
        try {
            JsonObject json = RequestParams.getInstance().getCommonParams();
            assertEquals("", json.get("channelCode").getAsString());
            assertEquals("android", json.get("platform").getAsString());

            Map<String, String> get = RequestParams.getInstance().getCommonParamsForGet();
            assertEquals("", get.get("channel_code"));
            assertTrue(get.containsKey("device_time_zone") && get.containsKey("timestamp_float"));

            String query = RequestParams.getInstance().getCommonParamsJsonForGet();
            // Wrapping the query in '&' lets one contains check match the pair at the start, in
            // the middle or at the end.
            assertTrue(("&" + query + "&").contains("&platform=android&"));
            assertFalse(query.endsWith("&"));
            // split drops trailing empty strings, so the endsWith check above is what rules out a
            // dangling '&'. This count then shows that each map entry is exactly one pair.
            assertEquals(get.size(), query.split("&").length);
        } finally {
            sdk.channel = channel;
        }
    }
}
