/*
 * Tests PaymentHandler, which opens a payment page in a dialog holding a WebView and reports
 * start, success, failure and cancel through its callback. The cases are links to payment apps, an
 * empty URL, a load timeout, an HTTP error, a payment app that cannot be started, and destroy.
 * Each test reads the outcome from the ordered events list after running the main looper.
 */
package com.cydano.webapp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Job 7: payment in a hidden WebView dialog. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHandlerTest {
    private static final String PAGE = "https://pay.example/order/42";
    /**
     * Callback events in the order they arrive, with failures carrying their message.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private PaymentHandler handler;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new PaymentHandler(activity);
        handler.setCallback(new PaymentHandler.PaymentCallback() {
            @Override
            public void onPaymentStart() {
                events.add("start");
            }

            @Override
            public void onPaymentSuccess() {
                events.add("success");
            }

            @Override
            public void onPaymentFailure(String errorMessage) {
                events.add("failure: " + errorMessage);
            }

            @Override
            public void onPaymentCancel() {
                events.add("cancel");
            }
        });
    }

    private WebView openPage() {
        handler.paymentUrl(PAGE);
        // The dialog is looked up only after the main looper has run, so any work that paymentUrl
        // posted is done first.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // This depends on the dialog's layout: the WebView is the second child of the content
        // view's first child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal main-frame GET request that carries only a URL, which is enough to call the
     * WebViewClient hooks directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void paymentLinksOpenTheirApp() {
        WebView webView = openPage();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false leaves the https page to the WebView itself.
        assertFalse("an https link stays in the WebView", client.shouldOverrideUrlLoading(webView, request(PAGE + "/next")));

        for (String link : new String[] {"alipays://platformapi/startapp?id=1", "weixin://wap/pay?prepay=1",
                "jdopen://pay?order=1"}) {
            // The client claims each payment scheme and turns it into an ACTION_VIEW intent for
            // the same link.
            assertTrue(client.shouldOverrideUrlLoading(webView, request(link)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        idle();
        assertEquals("start", events.get(0));
        assertTrue(events.contains("success"));
        // Starting the app counts as success, and the dialog closing afterwards is still reported
        // as cancel.
        assertTrue("the closed dialog reports cancel", events.contains("cancel"));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("failure")));
    }

    @Test
    public void failuresAreReported() {
        // An empty URL fails at once with a parameter error, and no start event is sent.
        handler.paymentUrl("");
        idle();
        assertEquals(List.of("failure: 参数错误"), events);

        events.clear();
        openPage();
        // Fifteen seconds of looper time is enough to pass the page-load timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(events.toString(), events.contains("failure: 支付页面加载超时，请重试"));

        events.clear();
        WebView webView = openPage();
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(PAGE),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Collections.emptyMap(), null));
        idle();
        assertTrue(events.toString(), events.contains("failure: HTTP 错误: 502"));
        // An HTTP error also closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        events.clear();
        webView = openPage();
        // From here on, startActivity throws when no activity resolves the intent. The payment
        // link is still claimed, but opening the app fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("alipays://pay")));
        idle();
        assertTrue(events.toString(), events.contains("failure: 无法打开支付应用，请检查是否安装"));
    }

    @Test
    public void destroySilencesCallbacks() {
        openPage();
        events.clear();
        // After destroy nothing is reported, neither the timeout nor a cancel.
        handler.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(List.of(), events);
    }
}
