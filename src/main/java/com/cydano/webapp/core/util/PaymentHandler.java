/*
 * Opens a payment page in a small dialog where the WebView stays invisible behind a spinner, and
 * hands any alipay, weixin or JD style link the page navigates to over to the matching app through
 * an ACTION_VIEW intent. paymentUrl posts its work to a main-looper handler, builds or reuses the
 * dialog, loads the page and starts a 15-second timer. onPageFinished cancels that timer. A load
 * error, a main-frame HTTP error, a failed app launch or the timer firing reports a failure and
 * closes the dialog. Dismissing the dialog tears the WebView down, and destroy() sets a flag that
 * the posted notifications check before reaching the callback.
 */
package com.cydano.webapp.core.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * 支付处理工具类
 *
 * <p>在一个隐藏的WebView对话框中加载支付页面，拦截支付宝/微信/京东的跳转链接并打开对应应用，
 * 页面加载超过15秒视为失败。
 */
public class PaymentHandler {

    private static final String TAG = "PaymentHandler";
    /**
     * Runs from the most recent startTimeout call, so loading a second URL into an open dialog
     * restarts the full 15 seconds.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000;

    // ==================== 成员变量 ====================
    private final WeakReference<Context> contextRef; // 弱引用防止内存泄漏
    /**
     * Bound to the main looper, so the URL handling, the timeout and the callback notifications
     * all run on the UI thread whatever thread calls paymentUrl.
     */
    private final Handler mainHandler;
    private PaymentCallback callback; // 支付回调接口
    private Dialog dialog;
    /**
     * Non-null only between createWebViewDialog and destroyWebView; reused while the dialog stays
     * showing.
     */
    private WebView webView;
    private Runnable timeoutRunnable;
    private boolean isDestroyed = false; // 销毁标志，销毁后不再更新UI

    // ==================== 构造方法 ====================

    public PaymentHandler(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.mainHandler = new SafeHandler(this);
    }

    /**
     * 设置支付回调
     *
     * @param callback 支付回调接口实现
     */
    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    // ==================== 公共方法 ====================

    /**
     * 处理支付URL
     *
     * @param paymentUrl 支付URL (支持HTTP/HTTPS/支付宝/微信/京东等Scheme)
     */
    public void paymentUrl(String paymentUrl) {
        // Posted rather than run inline, so a call from a background thread still touches the
        // Dialog and WebView on the main thread.
        mainHandler.post(() -> {
            if (isDestroyed) return;

            Context context = contextRef.get();
            // A context that has been collected, or was cleared by destroy(), ends here with a
            // failure notice and no dialog.
            if (context == null || paymentUrl.isEmpty()) {
                postFailure("参数错误");
                return;
            }

            try {
                logDebug("处理支付URL: " + paymentUrl);

                // 通知支付开始
                if (callback != null) {
                    callback.onPaymentStart();
                }

                // An already showing dialog keeps its WebView and clients, so only the new URL is
                // loaded; otherwise a fresh dialog and WebView are built, because dismissing
                // destroys the old WebView.
                if (dialog != null && dialog.isShowing()) {
                    webView.loadUrl(paymentUrl);
                } else {
                    createWebViewDialog(context);
                    configureWebView(paymentUrl);
                    dialog.show();
                }

                // Restarted after every load; only onPageFinished or one of the error paths
                // cancels it.
                startTimeout();

            } catch (Exception e) {
                logError("处理支付URL失败", e);
                postFailure("加载支付页面失败: " + e.getMessage());
            }
        });
    }

    /**
     * 关闭Dialog（安全操作）
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // Set first, so the dismiss listener triggered by closeDialog below skips onPaymentCancel
        // and the queued notifications return early.
        isDestroyed = true;
        cancelTimeout();
        closeDialog();
        destroyWebView();
        // A null token removes every pending runnable on this handler, including notifications
        // already queued by postSuccess or postFailure.
        mainHandler.removeCallbacksAndMessages(null);
        contextRef.clear();
    }

    // ==================== 私有方法 ====================

    /**
     * 创建WebView Dialog
     */
    private void createWebViewDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press can dismiss the dialog, which goes through the dismiss listener and reports a
        // cancel; touches outside cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Square window sized in density-independent units: at density 2.0 this is 700 by 700
        // pixels.
        params.width = params.height = (int) (350 * metrics.density);
        // No dimming behind the dialog, so only the spinner on a transparent background is
        // visible.
        params.dimAmount = 0.0f;
        window.setAttributes(params);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Loading指示器
        ProgressBar loading = new ProgressBar(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loading, loadingParams);

        // WebView(默认隐藏)
        webView = new WebView(context);
        // The page is never shown; the user sees only the centred ProgressBar while the WebView
        // loads at 1x1 pixels.
        webView.setVisibility(View.INVISIBLE);
        webView.setLayoutParams(new ViewGroup.LayoutParams(1, 1)); // 1x1隐藏WebView
        layout.addView(webView);

        dialog.setContentView(layout);

        // 监听关闭事件 → 安全销毁WebView，通知取消
        dialog.setOnDismissListener(dialogInterface -> {
            // Runs for every dismissal, including those from closeDialog on success, failure or
            // timeout, so the WebView is destroyed on each path.
            logDebug("payment对话框 dismiss");
            cancelTimeout();
            destroyWebView();

            // The dismiss message comes after destroy() too, which reports nothing more.
            if (callback != null && !isDestroyed) {
                callback.onPaymentCancel();
            }
        });
    }

    /**
     * 配置WebView
     */
    private void configureWebView(String url) {
        // Guards a call made after destroyWebView has cleared the field.
        if (webView == null) return;

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        settings.setTextZoom(100);

        // The chrome client only forwards progress to the default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // 拦截支付应用跳转，并处理加载完成与加载错误
        webView.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the link itself; false lets http and
            // https navigation continue inside the page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                logInfo("拦截链接: " + url);
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logInfo("页面加载完成: " + url);
                cancelTimeout();
            }

            // Unlike the HTTP handler below, this one does not check isForMainFrame, so a failed
            // sub-resource also ends the flow.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                logError("WebView 加载错误: " + error.getDescription());
                cancelTimeout();
                postFailure("加载失败: " + error.getDescription());
                closeDialog();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // Sub-resource HTTP errors such as a missing image are ignored; only the page
                // itself counts as a failure.
                if (request.isForMainFrame()) {
                    logError("HTTP 错误: " + errorResponse.getStatusCode());
                    cancelTimeout();
                    postFailure("HTTP 错误: " + errorResponse.getStatusCode());
                    closeDialog();
                }
            }
        });

        // Loaded only after both clients are installed, so the first redirect already passes
        // through shouldOverrideUrlLoading.
        webView.loadUrl(url);
    }

    /**
     * 处理URL拦截（支付宝/微信/京东）
     *
     * @return true表示已拦截处理，false表示继续在WebView加载
     */
    private boolean handleUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            // Swallows the link so the WebView does not try to load a scheme it cannot handle
            // while no intent can be started.
            return true; // Context失效时拦截URL
        }

        if (isAlipayUrl(url)) {
            openApp(context, url, () -> logDebug("打开支付宝"));
            return true;
        }

        if (isWechatPayUrl(url)) {
            openApp(context, url, () -> logDebug("打开微信"));
            return true;
        }

        if (isJDUrl(url)) {
            openApp(context, url, () -> logDebug("打开京东"));
            return true;
        }

        return false; // 其他URL在WebView内加载
    }

    // ==================== URL识别方法 ====================

    private boolean isAlipayUrl(String url) {
        return url.startsWith("alipays:") || url.startsWith("alipay:");
    }

    /**
     * The first two tests are prefix matches; "wxp:" is matched anywhere in the string, including
     * inside a query parameter.
     */
    private boolean isWechatPayUrl(String url) {
        return url.startsWith("weixin:") ||
               url.startsWith("wechat:") ||
               url.contains("wxp:");
    }

    /**
     * Both tests match anywhere in the URL, not only at the start.
     */
    private boolean isJDUrl(String url) {
        return url.contains("openjbapp:") || url.contains("jdopen:");
    }

    // ==================== 应用跳转 ====================

    /**
     * 尝试通过Intent打开支付应用
     */
    private void openApp(Context context, String url, Runnable successCallback) {
        // Success is reported once startActivity returns without throwing; the WebView link is not
        // loaded either way because handleUrl returns true.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed when the stored context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            successCallback.run();
            closeDialog();
            postSuccess(); // 通知支付成功跳转

        } catch (Exception e) {
            logError("无法打开应用: " + url, e);
            // 不带CLEAR_TOP再试一次
            try {
                // Second attempt with only NEW_TASK; if this also throws, typically because no
                // installed app handles the scheme, a failure is posted instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                closeDialog();
                postSuccess();
            } catch (Exception fallbackEx) {
                logError("浏览器也无法打开: " + url, fallbackEx);
                postFailure("无法打开支付应用，请检查是否安装");
            }
        }
    }

    // ==================== 超时管理 ====================

    private void startTimeout() {
        cancelTimeout();
        // Fires after LOAD_TIMEOUT_MS unless cancelTimeout removes it first; it reports a failure
        // and closes the dialog, which in turn destroys the WebView.
        timeoutRunnable = () -> {
            logError("页面加载超时 (" + LOAD_TIMEOUT_MS + "ms)");
            postFailure("支付页面加载超时，请重试");
            closeDialog();
        };
        mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
    }

    /**
     * Removing the runnable and nulling the field makes repeat calls harmless, so every exit path
     * can call it.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    // ==================== 资源销毁 ====================

    /**
     * 安全销毁WebView（防止内存泄漏）
     */
    private void destroyWebView() {
        if (webView != null) {
            // Loading a blank page and stopping before detaching ends the current page's activity
            // while the clients are still set.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);

            // The WebView is detached from its layout before destroy(), since destroy is meant for
            // a view no longer in a hierarchy.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.destroy();
            // Cleared so later destroy, dismiss or configure calls become no-ops.
            webView = null;
        }
    }

    // ==================== 日志方法 ====================

    private void logDebug(String msg) {
        LogUtils.d(TAG, msg);
    }

    private void logInfo(String msg) {
        LogUtils.i(TAG, msg);
    }

    private void logError(String msg, Throwable t) {
        LogUtils.e(TAG, msg, t);
    }

    private void logError(String msg) {
        LogUtils.e(TAG, msg);
    }

    // ==================== 回调通知 ====================

    /**
     * 在主线程通知支付成功
     */
    private void postSuccess() {
        // Posted so the notification runs after the current step finishes; the closeDialog that
        // follows does nothing if the dialog is already gone.
        mainHandler.post(() -> {
            if (isDestroyed || callback == null) return;
            callback.onPaymentSuccess();
            closeDialog();
        });
    }

    /**
     * 在主线程通知支付失败
     */
    private void postFailure(String errorMessage) {
        // Skipped entirely when destroyed or no callback is set, so in that case the dialog stays
        // open until something else closes it.
        mainHandler.post(() -> {
            if (isDestroyed || callback == null) return;
            callback.onPaymentFailure(errorMessage);
            closeDialog();
        });
    }

    // ==================== 静态内部类 ====================

    /**
     * 安全Handler,防止内存泄漏
     */
    private static class SafeHandler extends Handler {
        /**
         * Weak reference so a queued message does not keep a PaymentHandler and its dialog alive.
         */
        private final WeakReference<PaymentHandler> ref;

        SafeHandler(PaymentHandler handler) {
            super(Looper.getMainLooper());
            this.ref = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops plain messages once the owner is collected or destroyed.
            PaymentHandler handler = ref.get();
            if (handler != null && !handler.isDestroyed) {
                super.handleMessage(msg);
            }
        }
    }

    // ==================== 支付回调接口 ====================

    /**
     * 支付回调接口
     */
    public interface PaymentCallback {
        /**
         * 支付开始
         */
        void onPaymentStart();

        /**
         * 支付成功（成功打开支付应用）
         */
        void onPaymentSuccess();

        /**
         * 支付失败
         *
         * @param errorMessage 错误信息
         */
        void onPaymentFailure(String errorMessage);

        /**
         * 支付对话框关闭
         */
        void onPaymentCancel();
    }
}
