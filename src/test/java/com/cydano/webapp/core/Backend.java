// Stand-in for the game's backend in the tests (okhttp's MockWebServer); see README.md.
package com.cydano.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.cydano.webapp.core.http.HttpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The backend's stand-in for tests: a MockWebServer on 127.0.0.1 that the SDK reaches through an
 * interceptor rewriting scheme, host and port. It signs with a key of its own, never the backend's.
 */
public final class Backend {
    /**
     * One 2048-bit pair serves the whole test JVM. Its private half signs answers and its public
     * half lets tests build a PEM and decrypt.
     */
    public static final KeyPair OWN_KEYS = generateKeys();
    private static MockWebServer server;
    /**
     * The interceptor reads the static server at call time, so it follows whichever server start()
     * created last.
     */
    private static final Interceptor REWRITE = chain -> {
        HttpUrl url = chain.request().url().newBuilder()
                .scheme("http").host(server.getHostName()).port(server.getPort()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    };

    private Backend() {
    }

    /** Starts a fresh stand-in and points HttpUtils at it. */
    public static MockWebServer start() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Added after the caller's own setup, so a later clearInterceptors would remove the
        // redirect.
        HttpUtils.getInstance().addInterceptor(REWRITE);
        return server;
    }

    public static void stop() throws Exception {
        server.shutdown();
    }

    /** A backend answer whose data is signed with the stand-in's own key. */
    public static MockResponse answer(int code, String message, String data) throws Exception {
        String timestampFloat = "1765500000.125";
        // The signed text is the compact re-serialisation of data followed by the timestamp text,
        // for example {"a":1}1.5.
        String signature = sign(JsonParser.parseString(data) + timestampFloat);
        // The message is inserted unescaped, so it must hold no quotes or backslashes. The
        // timestamp is written as a bare JSON number.
        return new MockResponse().setResponseCode(code).setBody("{\"message\":\"" + message + "\",\"data\":"
                + data + ",\"timestampFloat\":" + timestampFloat + ",\"signature\":\"" + signature + "\"}");
    }

    /** Answers every request with the given data, signed with the stand-in's own key. */
    public static void answerEveryRequest(String data) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(200, "ok", data);
                } catch (Exception e) {
                    // If signing fails, the answer becomes a 500 so the client still gets a
                    // response instead of waiting.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    /** SHA256withRSA over the text's UTF-8 bytes with the stand-in's own key, Base64-encoded. */
    public static String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(OWN_KEYS.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    public static RecordedRequest take() throws InterruptedException {
        // This returns null when nothing arrives within five seconds.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue("no request reached the backend", request != null);
        return request;
    }

    /** Checks that the body is the single field encV2: URL-encoded Base64 of whole 256-byte RSA blocks. */
    public static void assertEncV2Body(RecordedRequest request) throws Exception {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals(1, body.size());
        // The field is URL-encoded Base64, so the URL layer is decoded first.
        byte[] cipher = Base64.decode(URLDecoder.decode(body.get("encV2").getAsString(), "UTF-8"), Base64.DEFAULT);
        assertTrue("common parameters span several blocks", cipher.length > 256);
        // Each RSA-2048 block encrypts to exactly 256 bytes, so the length must be a whole
        // multiple.
        assertEquals(0, cipher.length % 256);
    }

    /** Runs the paused main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper is paused, and posted callbacks run only when it is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one met on the last pass still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper for a while, to show that nothing happens. */
    public static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Durations of five seconds or more hit await's deadline and fail the test.
        await(() -> System.currentTimeMillis() >= end);
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
