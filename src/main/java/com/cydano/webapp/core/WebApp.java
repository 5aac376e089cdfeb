/*
 * Singleton SDK entry point that, from one activity, sets up device info, preferences, HTTP and
 * API repository helpers, then fetches a game URL from the server and reports a first-launch
 * activation. init stores appId, channel and listener in fields that the other methods read, sets
 * isInitialized, then calls onInitComplete and then activate, so both depend on init having run
 * first. onInitComplete shows a loader while requesting "h5init", appends the channel as an lm
 * query parameter to the returned URL, and hands the URL to the InitListener. activate sends a
 * report per appId and marks it done in preferences only when the report succeeds.
 */
package com.cydano.webapp.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cydano.webapp.core.callback.CallbackListener;
import com.cydano.webapp.core.exception.AppException;
import com.cydano.webapp.core.http.HttpResponse;
import com.cydano.webapp.core.http.HttpUtils;
import com.cydano.webapp.core.repository.ApiRepository;
import com.cydano.webapp.core.util.DeviceInfoUtils;
import com.cydano.webapp.core.util.LoadingUtils;
import com.cydano.webapp.core.util.LogUtils;
import com.cydano.webapp.core.util.PreferenceUtils;
import com.cydano.webapp.core.util.ToastUtils;

public class WebApp implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "WebApp";

    private WebApp() {
    }

    public static WebApp getInstance() {
        // The holder class is initialized on first access, so the single instance is created
        // lazily on the first getInstance call.
        return WebAppHolder.INSTANCE;
    }

    public void init(Activity activity, String appId, String channel, InitListener listener) {
        // A repeated call returns before touching any field, so appId, channel and listener from
        // the first call stay and the new listener is never called.
        if (isInitialized) {
            LogUtils.d(TAG, "SDK已初始化");
            return;
        }
        this.appId = appId;
        this.channel = channel;
        this.listener = listener;
        //Application context
        this.mContext = activity.getApplicationContext();
        // The application context is used from here on, so the singleton does not keep a reference
        // to the passed activity.
        DeviceInfoUtils.getInstance().init(mContext);
        //注册生命周期
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        //配置偏好设置存储工具类
        PreferenceUtils.init(mContext);
        //http 请求
        HttpUtils.getInstance().init(mContext);
        //初始化api repository
        ApiRepository.getInstance().init(mContext);
        // The flag is set before the request is sent, so a later init returns early even if the
        // h5init request fails; nothing here retries it.
        isInitialized = true;
        onInitComplete();
        //激活上报
        activate();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getChannel() {
        return channel;
    }

    protected void onInitComplete() {
        // 获取展示可loading
        LoadingUtils.Loader loading = LoadingUtils.show(mContext);
        //初始化
        JsonObject data = new JsonObject();
        data.addProperty("channel", channel);

        ApiRepository.getInstance().getGenericRepository().getInfo("h5init", data, new CallbackListener() {
            @Override
            public void success(HttpResponse response) {
                LogUtils.d(TAG, "onInitComplete: 初始化成功");
                LogUtils.d(TAG, "response =>" + response.toString());
                try {
                    JsonElement dataElement = response.getData();
                    // A JSON array as data is treated as "no URL configured"; the AppException is
                    // caught below and its message shown as a toast.
                    if (dataElement.isJsonArray()) {
                        throw new AppException("游戏链接未配置-" + appId);
                    }
                    JsonObject responseData = dataElement.getAsJsonObject();
                    // If "url" is absent, Gson's get returns null and getAsString throws, which
                    // lands in the same catch block.
                    StringBuilder gameUrl = new StringBuilder(responseData.get("url").getAsString().trim());
                    if (TextUtils.isEmpty(gameUrl)) {
                        throw new AppException("游戏链接未配置-" + appId);
                    }
                    //返回给游戏的url拼接上渠道标识
                    if (!gameUrl.toString().contains("lm=")) {
                        gameUrl.append(gameUrl.indexOf("?") < 0 ? "?lm=" : "&lm=");
                        gameUrl.append(channel);
                    }
                    loading.close();
                    if (listener != null) {
                        listener.success(gameUrl.toString());
                    }
                } catch (Exception e) {
                    //此处为fail提示
                    ToastUtils.show(mContext, e.getMessage());
                    loading.close();
                }
            }

            @Override
            public void failure(String error, Exception e) {
                // On failure the listener is not called, so the caller receives no URL at all.
                LogUtils.e(TAG, "onInitComplete: 初始化失败", e);
                loading.close();
            }
        });
    }

    /**
     * The annotation lets page JavaScript call this method when the instance is added to a WebView
     * as a JavaScript interface.
     */
    @JavascriptInterface
    public void activate() {
        LogUtils.d(TAG, "激活上报->activate: " + appId + "_" + channel);
        String activateKey = "first_launch_" + appId;
        boolean isFirstLaunch = PreferenceUtils.getBoolean(activateKey, false);
        // A stored true means an earlier report succeeded; the default false makes a fresh install
        // send one.
        if (isFirstLaunch) {
            LogUtils.d(TAG, "激活上报->activate: " + appId + " 已激活！");
            return;
        }
        try {
            //上报激活
            JsonObject requestData = new JsonObject();
            requestData.addProperty("gameId", appId);
            requestData.addProperty("channelCode", channel);

            ApiRepository.getInstance().getReportRepository().activate(requestData, new CallbackListener() {
                @Override
                public void success(HttpResponse response) {
                    // The flag is written only here, so a failed report is sent again on the next
                    // activate call.
                    PreferenceUtils.putBoolean(activateKey, true);
                    LogUtils.d(TAG, "activate: success");
                    LogUtils.d(TAG, "response: " + response);
                }

                @Override
                public void failure(String error, Exception e) {

                }
            });
        } catch (Exception e) {
            LogUtils.e(TAG, "activate: ", e);
        }
    }

    /**
     * 初始化标识
     */
    protected boolean isInitialized = false;
    /**
     * context
     */
    protected Context mContext;
    /**
     * 游戏id
     */
    protected String appId;
    /**
     * 渠道
     */
    protected String channel;
    /**
     * app 版本号
     */
    protected String appVersion = "1.0.0";
    /**
     * 初始化完成回调
     */
    protected InitListener listener;

    /**
     * The listener has only a success callback, receiving the final URL with the lm parameter.
     */
    public interface InitListener {
        void success(String url);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    protected static class WebAppHolder {
        private static final WebApp INSTANCE = new WebApp();
    }
}
