// Example game app; its backend is a stand-in (okhttp's MockWebServer); see README.md.
package com.cydano.webapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.cydano.webapp.core.WebApp;
import com.cydano.webapp.core.http.HttpUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The game app's part, with Robolectric as its host: `mvn -B test -Dtest=Example`.
 * The backend is a stand-in, okhttp's MockWebServer on 127.0.0.1. It signs its answers with a key
 * of its own, not the backend's, so the SDK refuses them as it should.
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
            WebApp.getInstance().init(this, "example-game", "example-channel", url -> webView.loadUrl(url));
        }
    }

    @Test
    public void run() throws Exception {
        MockWebServer backend = new MockWebServer();
        backend.setDispatcher(new StandInBackend());
        backend.start(InetAddress.getByName("127.0.0.1"), 0);
        // Points the SDK at this machine; added before init, which sends its first request at once.
        HttpUtils.getInstance().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http").host(backend.getHostName()).port(backend.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        });

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        for (int i = 0; i < 2; i++) {
            RecordedRequest request = backend.takeRequest(10, TimeUnit.SECONDS);
            if (request == null) {
                break;
            }
            System.out.println("stand-in received POST " + request.getPath());
            for (String name : new String[] {"Secure-Response", "Rsa-Version", "Language", "Time-Zone"}) {
                System.out.println("  " + name + ": " + request.getHeader(name));
            }
            System.out.println("  body fields: " + JsonParser.parseString(request.getBody().readUtf8())
                    .getAsJsonObject().keySet());
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowToast.shownToastCount() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("SDK toasts shown: " + ShadowToast.shownToastCount()
                + ", the latest: " + ShadowToast.getTextOfLatestToast());
        System.out.println("game URL handed to the listener: " + shadowOf(game.webView).getLastLoadedUrl());
        backend.shutdown();
    }

    /** Answers every post with a game URL, signed with the stand-in's own key. */
    static class StandInBackend extends Dispatcher {
        private final KeyPair ownKeys;

        StandInBackend() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            ownKeys = generator.generateKeyPair();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            try {
                String data = "{\"url\":\"https://game.example/play?id=example-game\"}";
                String timestampFloat = String.valueOf(System.currentTimeMillis() / 1000.0);
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(ownKeys.getPrivate());
                signer.update((data + timestampFloat).getBytes(StandardCharsets.UTF_8));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                return new MockResponse().setBody("{\"message\":\"ok\",\"data\":" + data
                        + ",\"timestampFloat\":" + timestampFloat + ",\"signature\":\"" + signature + "\"}");
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500);
            }
        }
    }
}
