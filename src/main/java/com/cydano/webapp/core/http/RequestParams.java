/*
 * Builds the app, device and timestamp parameters sent with requests, either as a JsonObject or
 * flattened for GET use. getCommonParams builds a fresh object on each call; getCommonParamsForGet
 * renames its keys to snake case and keeps primitive values as strings, and
 * getCommonParamsJsonForGet joins that map into a query string. The singleton comes from a holder
 * class, so it is created on the first getInstance call.
 */
package com.cydano.webapp.core.http;

import android.content.Context;

import com.google.gson.JsonObject;
import com.cydano.webapp.core.WebApp;
import com.cydano.webapp.core.util.DeviceInfoUtils;
import com.cydano.webapp.core.util.LogUtils;
import com.cydano.webapp.core.util.URLUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RequestParams {
    private static final String TAG = "RequestParams";

    public static RequestParams getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initialises this holder only on first access, which gives lazy, thread-safe creation
     * without locking.
     */
    private static final class InstanceHolder {
        private static final RequestParams instance = new RequestParams();
    }

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    // 返回 JsonObject 格式的公共参数
    public JsonObject getCommonParams() {
        JsonObject params = new JsonObject();
        WebApp sdk = WebApp.getInstance();
        DeviceInfoUtils deviceInfoUtils = DeviceInfoUtils.getInstance();

        params.addProperty("gameId", sdk.getAppId());
        // Values that may be null are replaced by "" so the key always holds a string; other
        // getters are added as returned, and Gson stores a null from them as JsonNull.
        params.addProperty("channelCode", Objects.requireNonNullElse(sdk.getChannel(), ""));
        params.addProperty("platform", "android");
        params.addProperty("appVersion", sdk.getAppVersion());
        params.addProperty("appName", deviceInfoUtils.getAppName());
        params.addProperty("packageName", deviceInfoUtils.getPackageName());
        params.addProperty("osVersion", deviceInfoUtils.getOsVersion());
        params.addProperty("deviceIdentifier", deviceInfoUtils.getDeviceIdentifier());

        // 设备字段
        params.addProperty("deviceImei", Objects.requireNonNullElse(deviceInfoUtils.getDeviceIdentifier(), ""));
        params.addProperty("androidId", Objects.requireNonNullElse(deviceInfoUtils.getAndroidId(), ""));
        params.addProperty("deviceOaid", Objects.requireNonNullElse(deviceInfoUtils.getOaid(), ""));
        params.addProperty("deviceModel", deviceInfoUtils.getDeviceModel());
        params.addProperty("deviceBrand", deviceInfoUtils.getBrand());
        params.addProperty("deviceOs", deviceInfoUtils.getDeviceOs());
        params.addProperty("deviceNetwork", deviceInfoUtils.getNetworkType());
        params.addProperty("deviceCarrier", deviceInfoUtils.getCarrierName());
        params.addProperty("deviceResolution", deviceInfoUtils.getScreenResolution());
        params.addProperty("deviceCountry", deviceInfoUtils.getDeviceCountry());
        params.addProperty("deviceTimeZone", deviceInfoUtils.getTimeZoneOffset()); // 数值类型
        params.addProperty("deviceLanguage", deviceInfoUtils.getFullLanguage());
        // A whole number of milliseconds since the epoch, taken fresh on each call.
        params.addProperty("timestampFloat",System.currentTimeMillis());

        return params;
    }


    // 获取所有公共参数（GET请求专用）
    public Map<String, String> getCommonParamsForGet() {
        Map<String, String> params = new HashMap<>();
        // 获取JsonObject格式的公共参数
        JsonObject commonParams = getCommonParams();
        // 转换为Map<String, String>
        for (String key : commonParams.keySet()) {
            // 将驼峰字段转蛇形（仅限GET请求）
            String snakeKey = camelToUnderscore(key);
            try {
                // JsonNull values from getters that returned null are not primitives, so those
                // keys are left out of the GET map; numbers such as deviceTimeZone become their
                // string form.
                if (commonParams.get(key).isJsonPrimitive()) { // 过滤非基本类型参数
                    params.put(snakeKey, commonParams.get(key).getAsString());
                }
            } catch (Exception e) {
                // A failing key is logged and skipped, so the rest of the map is still built.
                LogUtils.e(TAG, "转换参数失败: " + key, e);
            }
        }
        return params;
    }

    // 驼峰转蛇形（仅限GET请求使用）
    private String camelToUnderscore(String input) {
        // Null and empty input both give "".
        if (input == null || input.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // The first character is lowercased without an underscore, so "DeviceOs" gives
        // "device_os".
        sb.append(Character.toLowerCase(input.charAt(0)));
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            // Each capital becomes an underscore plus its lowercase form, so "deviceTimeZone"
            // gives "device_time_zone"; consecutive capitals split separately, so "appID" gives
            // "app_i_d".
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // 将公共参数拼接为 key=value&... 形式的字符串（GET请求专用）
    public String getCommonParamsJsonForGet() {
        // Keys are not URL-encoded; they come from the fixed parameter names through
        // camelToUnderscore.
        Map<String, String> map = getCommonParamsForGet();
        // 拼接参数
        StringBuilder value = new StringBuilder();
        // HashMap order is not fixed; values are URL-encoded so that '&', '=' or spaces stay inside
        // them.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // 参数格式：key=value&
            value.append(entry.getKey()).append("=").append(URLUtils.encode(entry.getValue())).append("&");
        }
        // 移除末尾多余的&
        if (value.length() > 0) {
            // Drops the final &, so "a=1&b=2&" becomes "a=1&b=2"; an empty map leaves the string
            // empty.
            value.setLength(value.length() - 1);
        }

        return value.toString();
    }
}
