/*
 * Wraps one shared OkHttp client that sends asynchronous GET and POST calls to the backend and
 * delivers every result and error on the main thread. init must run first: it keeps the
 * application context, appends the default interceptor that turns a 401 into
 * TokenExpiredException, and builds the client; addInterceptor and clearInterceptors rebuild the
 * client from the same interceptor list. When the callback takes an HttpResponse, the reply goes
 * through handleResponse, which parses the body with Gson, may check an RSA signature, and rejects
 * non-2xx codes; the raw GET overload hands back the body string instead. Every failure goes
 * through handleError, which logs it, shows a toast and calls the error callback.
 */
package com.cydano.webapp.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cydano.webapp.core.constants.ApiKeys;
import com.cydano.webapp.core.constants.PreferenceKeys;
import com.cydano.webapp.core.exception.HttpException;
import com.cydano.webapp.core.exception.TokenExpiredException;
import com.cydano.webapp.core.util.LogUtils;
import com.cydano.webapp.core.util.RSAUtils;
import com.cydano.webapp.core.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Double-checked locking in getInstance relies on this field being volatile, so another thread
     * cannot see a partly built instance.
     */
    private volatile static HttpUtils instance; // HttpUtils的单例实例

    // 预定义常用的MediaType
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null until init, addInterceptor or clearInterceptors builds it; get and post use it
     * directly, so one of those must run before any request.
     */
    private OkHttpClient client; // OkHttpClient客户端，用于发送HTTP请求
    private Context applicationContext; // 应用上下文
    /**
     * Source for every rebuild of the client; OkHttp runs application interceptors in list order,
     * so interceptors added before init run ahead of the default 401 check.
     */
    private final List<Interceptor> interceptors = new ArrayList<>(); // 拦截器列表

    // 使用Handler来处理主线程回调
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 私有构造函数
    private HttpUtils() {
    }

    /**
     * 获取HttpUtils单例。
     * @return HttpUtils实例。
     */
    public static HttpUtils getInstance() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化OkHttpClient。
     */
    private void initOkHttpClient() {
        // Each call builds a fresh client with 10-second connect, read and write timeouts from the
        // current interceptor list.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS) // 设置连接超时时间
                .readTimeout(10, TimeUnit.SECONDS) // 设置读取超时时间
                .writeTimeout(10, TimeUnit.SECONDS); // 设置写入超时时间

        // 遍历拦截器列表，并添加到OkHttpClient
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        client = builder.build(); // 构建OkHttpClient
    }

    /**
     * 初始化HTTP工具类。
     *
     * @param context 应用上下文
     */
    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an Activity.
        applicationContext = context.getApplicationContext(); // 获取应用上下文

        // The default interceptor must be in the list before the client is built, or 401 responses
        // would reach the callbacks unchecked.
        addDefaultInterceptors(); // 添加默认的拦截器

        initOkHttpClient(); // 初始化OkHttpClient

        LogUtils.i(TAG, "HTTP工具类初始化成功"); // 记录初始化成功的日志
    }

    /**
     * 添加默认的拦截器。
     */
    private void addDefaultInterceptors() {
        // Passes every response through except HTTP 401, which is closed and replaced by a
        // TokenExpiredException, so no 401 body reaches handleResponse or the raw GET callback.
        interceptors.add(chain -> {
            Request request = chain.request(); // 获取当前请求
            Response response = chain.proceed(request); // 继续处理请求
            int code = response.code(); // 获取响应码

            if (code == HttpEnum.TOKENEXPIRED) {
                LogUtils.e(TAG, "Token过期" + " ====");
                response.close();
                throw new TokenExpiredException(code, "TokenExpired");
            }

            return response; // 返回响应
        });
    }

    /**
     * 添加拦截器。
     *
     * @param interceptor 要添加的拦截器
     */
    public void addInterceptor(Interceptor interceptor) {
        // Null interceptors, and ones already in the list by equals, are ignored without a
        // rebuild; each accepted one triggers a full client rebuild.
        if (interceptor != null && !interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
            initOkHttpClient(); // 重新初始化OkHttpClient
        }
    }

    /**
     * 清空所有拦截器。
     */
    public void clearInterceptors() {
        // Also removes the default 401 interceptor, so a 401 is then handled like any other
        // non-2xx response until init runs again.
        interceptors.clear();
        initOkHttpClient(); // 重新初始化OkHttpClient
    }

    /**
     * 发送GET请求（响应解析为HttpResponse）
     */
    public void get(String url, ResponseCallback callback, ErrorCallback errorCallback) {
        String endpoint = ApiKeys.BASE_URL + url;

        //传入带上域名
        if (url.startsWith("http://") || url.startsWith("https://")) {
            endpoint = url;
        }

        Request request = new Request.Builder()
                .url(endpoint)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleError(e, errorCallback);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                handleResponse(call, response, callback, errorCallback);
            }
        });
    }

    /**
     * 发送GET请求，直接返回原始JSON字符串（不封装为HttpResponse）
     * @param url 请求接口地址（完整地址或相对路径）
     * @param callback 回调（直接接收原始json字符串）
     * @param errorCallback 错误回调（网络异常/解析失败等）
     */
    public void get(String url, RawResponseCallback callback, ErrorCallback errorCallback) {
        // 拼接完整URL（支持带域名或相对路径，与原有逻辑一致）
        String endpoint = url.startsWith("http://") || url.startsWith("https://") ? url : ApiKeys.BASE_URL + url;


        // 构建GET请求
        Request request = new Request.Builder()
                .url(endpoint)
                .build();

        // 异步请求（回调在子线程，需通过mainHandler切回主线程）
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handleError(e, errorCallback); // 网络请求失败（如断网、超时）
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // 1. 检查HTTP响应成功（状态码200-299）
                    int httpCode = response.code();
                    // Unlike handleResponse, a non-2xx response is rejected before its body is
                    // read, so the caller gets the HTTP status message rather than a message from
                    // the body.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new HttpException(httpCode, response.message());
                    }

                    // 2. 提取原始json字符串（不封装为HttpResponse，直接获取接口返回内容）
                    String responseBody = response.body().string();
                    // The body is read on the worker thread because string() blocks and can be
                    // consumed only once; only the finished string is posted to the main thread.
                    mainHandler.post(() -> {
                        // 3. 回调给调用者（主线程）
                        callback.onResponse(responseBody);
                    });

                } catch (Exception e) {
                    handleError(e, errorCallback); // 统一异常处理
                }
            }
        });

    }

    // 原始字符串回调接口
    public interface RawResponseCallback {
        void onResponse(String responseBody);
    }

    /**
     * 发送POST请求（JsonObject格式）
     */
    public void post(String url, JsonObject jsonBody, ResponseCallback callback, ErrorCallback errorCallback) {
        // The path is always appended to BASE_URL, unlike in the GET overloads.
        String fullUrl = ApiKeys.BASE_URL + url;
        LogUtils.i(TAG, "POST请求：" + fullUrl + "，参数：" + jsonBody.toString());

        // Builder failures such as an unparseable URL are caught here and reported through
        // handleError, like network errors.
        try {
            RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
            Request request = new Request.Builder()
                    .url(fullUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    handleError(e, errorCallback);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    handleResponse(call, response, callback, errorCallback);
                }
            });
        } catch (Exception e) {
            handleError(e, errorCallback);
        }
    }

    //--------------------------响应统一处理--------------------------
    /**
     * 统一处理错误（日志+Toast+回调）
     */
    private void handleError(Exception e, ErrorCallback callback) {
        // getMessage may itself return null; only a null exception gets the fallback text.
        String errorMsg = e != null ? e.getMessage() : "未知错误";

        LogUtils.e(TAG, "handleError: "+errorMsg ,e);
        // 显示Toast（在主线程）
        showToast(errorMsg);

        if (e instanceof TokenExpiredException) {
            // Token过期处理
            mainHandler.post(() -> {

            });
        }

        // A null callback is allowed; the error is then only logged and shown as a toast.
        if (callback != null) {
            mainHandler.post(() -> callback.onError(errorMsg, e));
        }
    }

    /**
     * 统一处理接口响应（成功/失败逻辑）
     */
    private void handleResponse(Call call, Response response, ResponseCallback callback, ErrorCallback errorCallback) {
        // Read before the try so that HttpExceptions thrown inside it can carry the status.
        int httpCode = response.code();
        try {
            Request request = response.request();
            // 1. 解析响应内容
            String responseJson = response.body().string();
            LogUtils.d(TAG, "响应数据：" + responseJson);
            Gson gson = new Gson();
            HttpResponse httpResponse = gson.fromJson(responseJson, HttpResponse.class);
            LogUtils.d(TAG, "httpResponse："+httpResponse.toString());

            // 2. 响应成功（状态码200-299）
            if (response.isSuccessful()) {
                // Signature checking is per request: it runs only when the request attached to the
                // response carries the header Secure-Response with value high; otherwise a 2xx
                // body is delivered without a check.
                String responseType = request.header("Secure-Response");
                if (Objects.equals(responseType, "high")) {
                    boolean verified = verifySignature(httpResponse);
                    if (!verified) {
                        // A failed check is reported like an HTTP error, carrying the original
                        // status code.
                        throw new HttpException(httpCode, "响应数据被篡改！");
                    }
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onResponse(httpResponse));
                }

            }  else {
                // A non-2xx status becomes an HttpException with the message parsed from the body,
                // which reaches the caller through handleError.
                throw new HttpException(httpCode, httpResponse.getMessage());
            }

        } catch (Exception e) {
            handleError(e, errorCallback);
        }
    }


    /**
     * 校验签名
     *
     * @param response 响应数据
     */
    private boolean verifySignature(HttpResponse response) throws Exception {
        try {
            // The signed text is data.toString() followed directly by the timestamp; for example,
            // data printing as X with timestamp 123 gives X123, which is checked against the
            // signature with the embedded public key.
            return RSAUtils.verify(response.getData().toString()+ response.getTimestampFloat(),response.getSignature(), PreferenceKeys.PUBLIC_KEY);
        } catch (Exception e) {
            LogUtils.e(TAG, "验证签名失败",e);
            // Rethrown after logging, so a verification error reaches handleResponse's catch with
            // its own message instead of the tampering message.
            throw e;
        }
    }

    // 显示Toast（在主线程）
    private void showToast(String message) {
        // Before init the context is null and the toast is skipped, while the error callback still
        // runs.
        if (applicationContext != null) {
            mainHandler.post(() -> ToastUtils.show(applicationContext, message));
        }
    }

//--------------------------回调接口--------------------------
    /**
     * 成功回调接口
     */
    public interface ResponseCallback {
        /**
         * Called on the main thread with the parsed body, only for 2xx responses that passed any
         * required signature check.
         */
        void onResponse(HttpResponse response);
    }

    /**
     * 错误回调接口
     */
    public interface ErrorCallback {
        /**
         * Called on the main thread; message is the exception's own message and may be null.
         */
        void onError(String message, Exception e);
    }

}
