// Example game app; its backend is a stand-in (okhttp's MockWebServer, see Backend); see README.md.
package com.cydano.webapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cydano.webapp.core.Backend;
import com.cydano.webapp.core.WebApp;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The game app's part, with Robolectric as its host: `mvn -B test -Dtest=Example`.
 * The stand-in backend signs its answers with a key of its own, not the backend's, so the SDK
 * refuses them as it should.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The game's Activity: a WebView that shows the game once the SDK hands over its URL. */
    public static class GameActivity extends Activity {
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            setContentView(webView);
            // The field is assigned before init, so the listener never finds webView null, even if
            // it is called during init.
            WebApp.getInstance().init(this, "example-game", "example-channel", url -> webView.loadUrl(url));
        }
    }

    @Test
    public void run() throws Exception {
        // Starts the stand-in and points the SDK at it, before init sends its first request.
        Backend.start();
        Backend.answerEveryRequest("{\"url\":\"https://game.example/play?id=example-game\"}");

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        for (int i = 0; i < 2; i++) {
            RecordedRequest request = Backend.take();
            System.out.println("stand-in received POST " + request.getPath());
            for (String name : new String[] {"Secure-Response", "Rsa-Version", "Language", "Time-Zone"}) {
                // A header the request lacks prints as "null".
                System.out.println("  " + name + ": " + request.getHeader(name));
            }
            // readUtf8 consumes the body buffer, so each body can be read only once;
            // getAsJsonObject throws if the body is not a JSON object.
            System.out.println("  body fields: " + JsonParser.parseString(request.getBody().readUtf8())
                    .getAsJsonObject().keySet());
        }
        // The check is for exactly two toasts; a count that passes two without stopping there
        // never satisfies it.
        Backend.await(() -> ShadowToast.shownToastCount() == 2);
        System.out.println("SDK toasts shown: " + ShadowToast.shownToastCount()
                + ", the latest: " + ShadowToast.getTextOfLatestToast());
        System.out.println("game URL handed to the listener: " + shadowOf(game.webView).getLastLoadedUrl());
        Backend.stop();
    }
}
