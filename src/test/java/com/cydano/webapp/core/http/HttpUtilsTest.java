/*
 * Tests the singleton HTTP client against a MockWebServer. It covers parsed and raw GET answers,
 * how HTTP and backend errors reach the error callback, and the refusal of a foreign-signed answer
 * when the secure-response header is sent. It also covers block-wise RSA encryption and the
 * signature check. Each test re-initialises the client and starts a server whose interceptor
 * redirects requests to it.
 */
package com.cydano.webapp.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cydano.webapp.core.Backend;
import com.cydano.webapp.core.exception.TokenExpiredException;
import com.cydano.webapp.core.http.interceptor.HeaderInterceptor;
import com.cydano.webapp.core.util.RSAUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Job 4: the HTTP client and the RSA it rests on. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private final HttpUtils http = HttpUtils.getInstance();
    private MockWebServer server;
    /**
     * Slot 0 holds whatever a callback delivered (a response, a body or an error message) and is
     * the signal awaitResult waits on. Slot 1 holds the error's exception.
     */
    private final Object[] result = new Object[2];

    @Before
    public void setUp() throws Exception {
        // The repositories leave a HeaderInterceptor behind; start from the defaults.
        http.clearInterceptors();
        http.init(RuntimeEnvironment.getApplication());
        server = Backend.start();
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    private final HttpUtils.ErrorCallback onError = (message, e) -> {
        result[0] = message;
        result[1] = e;
    };

    private void awaitResult() throws InterruptedException {
        // Because this waits for slot 0 to be non-null, each later step in a test clears that slot
        // first.
        Backend.await(() -> result[0] != null);
    }

    @Test
    public void getHandsParsedAndRawAnswers() throws Exception {
        server.enqueue(Backend.answer(200, "ok", "{\"url\":\"https://game.example\"}"));
        // The lambda's declared parameter type picks the overload: HttpResponse gets the parsed
        // answer, and String gets the body as sent.
        http.get("/config", (HttpResponse response) -> result[0] = response, onError);
        awaitResult();
        assertEquals("https://game.example",
                ((HttpResponse) result[0]).getData().getAsJsonObject().get("url").getAsString());
        assertEquals("/config", server.takeRequest().getPath());

        result[0] = null;
        server.enqueue(new MockResponse().setBody("{\"raw\":true}"));
        // This body is not in the signed answer format, yet the String overload hands it over
        // unchanged.
        http.get("/raw", (String body) -> result[0] = body, onError);
        awaitResult();
        assertEquals("{\"raw\":true}", result[0]);
    }

    @Test
    public void errorsReachTheErrorCallback() throws Exception {
        // For a raw answer the error text is the HTTP reason phrase that MockWebServer sends for a
        // 4xx code, not the message in the body.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"no such page\"}"));
        http.get("/raw", (String body) -> result[0] = "answered", onError);
        awaitResult();
        assertEquals("a raw answer's error is its HTTP message", "Client Error", result[0]);

        result[0] = null;
        // A signed answer with an error code: the backend's message field is what the error
        // callback receives.
        server.enqueue(Backend.answer(500, "余额不足", "[]"));
        http.post("/pay", new JsonObject(), response -> result[0] = "answered", onError);
        awaitResult();
        assertEquals("余额不足", result[0]);

        result[0] = null;
        // A 401 reaches the error callback as a TokenExpiredException in slot 1.
        server.enqueue(new MockResponse().setResponseCode(401));
        http.get("/config", (HttpResponse response) -> result[0] = "answered", onError);
        awaitResult();
        assertTrue(result[1] instanceof TokenExpiredException);
    }

    @Test
    public void secureAnswerSignedWithAnotherKeyIsRefused() throws Exception {
        // The header interceptor sends Secure-Response: high. With it, an answer like the one
        // accepted in the first test is refused, because its signature comes from another key.
        http.addInterceptor(new HeaderInterceptor());
        server.enqueue(Backend.answer(200, "ok", "{\"url\":\"https://game.example\"}"));
        http.get("/config", (HttpResponse response) -> result[0] = "answered", onError);
        awaitResult();
        assertEquals("high", server.takeRequest().getHeader("Secure-Response"));
        assertEquals("响应数据被篡改！", result[0]);
    }

    @Test
    public void rsaEncryptsBlockwiseAndVerifiesSignatures() throws Exception {
        // Base64.DEFAULT wraps lines, so the PEM carries newlines that the key parser has to
        // strip.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(Backend.OWN_KEYS.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
        StringBuilder text = new StringBuilder();
        // The text has at least 1000 characters, many of them three bytes in UTF-8, so the
        // plaintext spans several 190-byte chunks.
        while (text.length() < 1000) {
            text.append("公共参数-").append(text.length()).append(',');
        }

        byte[] cipherText = Base64.decode(RSAUtils.encrypt(text.toString(), pem, "RSA-OAEP"), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, Backend.OWN_KEYS.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A 2048-bit key makes every cipher block 256 bytes long, so each block is decrypted on
        // its own.
        for (int offset = 0; offset < cipherText.length; offset += 256) {
            plain.write(cipher.doFinal(cipherText, offset, 256));
        }
        assertEquals(text.toString(), plain.toString("UTF-8"));

        // The signed text is the data's JSON followed directly by the timestamp, the same form the
        // test server signs.
        String signature = Backend.sign("{\"a\":1}1.5");
        assertTrue(RSAUtils.verify("{\"a\":1}1.5", signature, pem));
        // Changing one character in the data makes the same signature fail.
        assertFalse(RSAUtils.verify("{\"a\":2}1.5", signature, pem));
    }
}
