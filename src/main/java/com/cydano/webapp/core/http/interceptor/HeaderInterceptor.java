/*
 * Rewrites every outgoing OkHttp request so it carries a fixed set of headers, then passes it down
 * the chain. Device language and time-zone offset come from the DeviceInfoUtils singleton, and a
 * fresh random UUID token is made for each intercepted request.
 */
package com.cydano.webapp.core.http.interceptor;

import com.cydano.webapp.core.util.DeviceInfoUtils;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

//头部请求拦截器
public class HeaderInterceptor implements Interceptor {

    private static final String TAG = "HeaderInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        DeviceInfoUtils mDeviceUtil=DeviceInfoUtils.getInstance();
        // header() replaces any value the caller already set under the same name, so these values
        // override per-request headers.
        Request request = original.newBuilder()
                //请求响应数据格式
                .header("Content-Type", "application/json")
                //安全级别
                .header("Secure-Response", "high")
                .header("Rsa-Version", "v2")
                //客户端生成token
                .header("R-Token", UUID.randomUUID().toString())
                .header("Language", mDeviceUtil.getFullLanguage())
                .header("Time-Zone",mDeviceUtil.getTimeZoneOffset()+"")
                .build();

        return chain.proceed(request);
    }
}
