/*
 * Collects device, locale, time zone, app and network facts from Android system services and
 * returns them one at a time or bundled as a JSON string by getAllDeviceInfo. One lazily created
 * instance holds the Context passed to init. Every method that reads system services or settings
 * goes through that Context, so init must run before those calls or they throw or fall back.
 * Identifier lookups try sources in a fixed order and end with a random UUID, so the identifier
 * can change between calls when no stable source answers. The three connectivity checks all build
 * on getNetworkType, which maps the active network to the NetworkType string constants.
 */
package com.cydano.webapp.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 设备信息工具类
 */
public class DeviceInfoUtils {

    private static final String TAG = "DeviceInfoUtils";
    /**
     * Shared across the process; getInstance is synchronized so that concurrent first calls still
     * create only one instance.
     */
    private static DeviceInfoUtils instance;
    /**
     * Null until init runs. Because the instance is shared, the Context passed by the most recent
     * init call is the one every caller uses.
     */
    private Context context;

    private DeviceInfoUtils() {}

    public static synchronized DeviceInfoUtils getInstance() {
        if (instance == null) {
            instance = new DeviceInfoUtils();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
    // ==================== 设备基本信息 ====================

    /**
     * 计算屏幕宽高比
     */
    public float getScreenAspectRatio() {
        // Uses getRealSize, the full physical display, so system bars do not shrink either side.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        // Makes width the shorter side so orientation does not matter: a landscape 2340x1080
        // becomes 1080 by 2340 and yields 2340 / 1080 ≈ 2.17, the same as portrait.
        if (width > height) { int temp = width; width = height; height = temp; }
        // A zero short side returns 1, where float division would otherwise give infinity or NaN.
        return width == 0 ? 1f : (float) height / width;
    }
    public String getDeviceId() {
        // 优先使用Android ID
        try {
            // Reads ANDROID_ID directly. A missing or empty value, or the one fixed value rejected
            // below, falls through to the random UUID, as does any exception, which is logged.
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取设备ID失败", e);
        }
        
        // 如果无法获取，返回随机UUID（每次调用都不同）
        return UUID.randomUUID().toString();
    }

    /**
     * 获取设备制造商
     */
    public String getManufacturer() {
        // The English locale keeps lowercasing independent of the device's default locale rules,
        // such as the Turkish dotted i.
        return Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取设备品牌
     */
    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取设备型号
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取操作系统版本
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备操作系统（格式：Android 12）
     */
    public String getDeviceOs() {
        // Builds on getOsVersion: a release string of "12" gives "Android 12".
        return "Android " + getOsVersion();
    }

    /**
     * 获取屏幕分辨率（格式：1080x2340）
     */
    public String getScreenResolution() {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // getMetrics can exclude system decorations, so this size may be smaller than the
            // getRealSize result used by getScreenAspectRatio.
            display.getMetrics(metrics);
            // Width comes first in the current orientation, so one device can report "1080x2340"
            // in portrait and "2340x1080" in landscape.
            return metrics.widthPixels + "x" + metrics.heightPixels;
        } catch (Exception e) {
            LogUtils.e(TAG, "获取屏幕分辨率失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取设备语言
     */
    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取设备国家
     */
    public String getDeviceCountry() {
        // Empty when the default locale has no region; getFullLanguage handles that case.
        return Locale.getDefault().getCountry();
    }

    /**
     * 获取设备唯一标识（优先级：OAID > GAID > Android ID > IMEI > UUID）
     * 返回格式：类型_标识符（如：OAID_xxx, GAID_xxx, ANDROIDID_xxx）
     */
    public String getDeviceIdentifier() {
        // 1. 优先获取OAID（需要先集成MSA SDK）
        String oaid = getOaid(context);
        // Each step returns at the first non-empty value, tagged with its source. getOaid(context)
        // returns null when the reflected classes are missing or fail, so the chain moves on.
        if (!TextUtils.isEmpty(oaid)) {
            return "OAID_" + oaid;
        }

        // 2. 其次获取GAID
        String gaid = getAdvertisingId(context);
        if (!TextUtils.isEmpty(gaid)) {
            return "GAID_" + gaid;
        }

        // 3. 再获取Android ID
        String androidId = getAndroidId();
        // getAndroidId already turns empty and rejected values into null, so the chain continues.
        if (!TextUtils.isEmpty(androidId)) {
            return "ANDROIDID_" + androidId;
        }

        // 4. 最后尝试IMEI
        String imei = getImei();
        if (!TextUtils.isEmpty(imei)) {
            // The prefix here is DEVICEID_, not IMEI_. getImei returns null without
            // READ_PHONE_STATE, in which case the UUID fallback is reached.
            return "DEVICEID_" + imei;
        }

        // 5. 兜底返回UUID
        return "UUID_" + UUID.randomUUID().toString();
    }

    /**
     * 获取OAID（需要先集成MSA SDK）
     * 使用反射方式调用
     * @return OAID字符串，如果未集成MSA SDK或无法获取，返回null
     */
    private String getOaid(Context context) {
        // Loads the classes by name so there is no compile-time dependency. It runs the static
        // InitEntry with the given Context, then reads the static getOAID result. Any failure,
        // including the classes being absent, logs a warning and gives null.
        try {
            // 使用反射方式调用MSA SDK，避免编译时依赖
            Class<?> jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            // InitEntry runs before getOAID on every call, so initialization repeats each time an
            // identifier is requested.
            jLibraryClass.getMethod("InitEntry", Context.class).invoke(null, context);
            
            Class<?> mdidHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            return (String) mdidHelperClass.getMethod("getOAID").invoke(null);
        } catch (Exception e) {
            LogUtils.w(TAG, "获取OAID失败（未集成MSA SDK或初始化失败）");
            return null;
        }
    }

    /**
     * 获取传统设备ID（优先顺序：Android ID > IMEI）
     */
    private String getLegacyDeviceId(Context context) {
        try {
            // 优先使用Android ID
            String androidId = getAndroidId();
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }

            // 已授权时，尝试获取IMEI
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "获取IMEI失败", e);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取Android ID失败", e);
        }
        return null;
    }

    /**
     * 获取运营商名称
     */
    public String getCarrierName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Can be an empty string when the device is not registered on a network, and that is
            // returned as is. A missing Context or service ends in the catch and returns
            // "Unknown".
            return telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取运营商名称失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取应用包名
     */
    public String getPackageName() {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取应用包名失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取应用名称
     */
    public String getAppName() {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Looks up the label of this app's own package. Any exception yields "Unknown".
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取应用名称失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取完整语言设置（包含地区，格式：zh-CN）
     */
    public String getFullLanguage() {
        try {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // Language "zh" with country "CN" gives "zh-CN"; a locale with no region, such as
            // plain "en", returns just "en".
            if (!TextUtils.isEmpty(country)) {
                return language + "-" + country;
            }
            return language;
        } catch (Exception e) {
            LogUtils.e(TAG, "获取完整语言设置失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取显示语言名称（如：中文、English）
     */
    public String getDisplayLanguage() {
        try {
            // The name is rendered in the default locale's own language, not in a fixed one.
            return Locale.getDefault().getDisplayLanguage();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取显示语言失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取时区ID（如：Asia/Shanghai）
     */
    public String getTimeZoneId() {
        try {
            return TimeZone.getDefault().getID();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取时区ID失败", e);
            return "Unknown";
        }
    }

    /**
     * 获取时区偏移（小时）
     */
    public float getTimeZoneOffset() {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // getRawOffset ignores daylight saving, so during summer time this can differ from the
            // current UTC offset.
            int offsetMillis = timeZone.getRawOffset();
            // Milliseconds to hours as a float so that half-hour zones survive: 28800000 / 3600000
            // = 8.0, 19800000 gives 5.5, and zones west of UTC are negative.
            return offsetMillis / (1000f * 60 * 60);
        } catch (Exception e) {
            LogUtils.e(TAG, "获取时区偏移失败", e);
            return 0f;
        }
    }

    /**
     * 获取IMEI
     * 需要READ_PHONE_STATE权限
     */
    public String getImei() {
        // The permission is checked first. Without it, only a warning is logged and null is
        // returned. On API 26 and up getImei is used, below that getDeviceId. A null result from
        // either is passed through, and exceptions are logged and end in null.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) 
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
                        ? telephonyManager.getImei() 
                        : telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "获取IMEI失败", e);
            }
        } else {
            LogUtils.w(TAG, "获取IMEI失败：缺少READ_PHONE_STATE权限");
        }
        return null;
    }

    /**
     * 获取Android ID
     */
    public String getAndroidId() {
        try {
            // Uses the same filter as getDeviceId but returns null instead of a UUID, which lets
            // getDeviceIdentifier fall through to its next source.
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取Android ID失败", e);
        }
        return null;
    }

    /**
     * 获取OAID（使用反射调用，避免编译时依赖）
     */
    public String getOaid() {
        // Follows the same reflective sequence as getOaid(Context) but uses the stored Context. It
        // reports missing classes apart from other failures and turns an empty result into null.
        try {
            Class<?> jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            jLibraryClass.getMethod("InitEntry", Context.class).invoke(null, context);
            Class<?> mdidHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            String oaid = (String) mdidHelperClass.getMethod("getOAID").invoke(null);
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            }
        } catch (ClassNotFoundException e) {
            // MSA SDK未集成
            LogUtils.w(TAG, "获取OAID失败：未集成MSA SDK");
        } catch (Exception e) {
            LogUtils.w(TAG, "获取OAID失败：" + e.getMessage());
        }
        return null;
    }

    /**
     * 获取广告ID（当前未实现，返回null）
     */
    private String getAdvertisingId(Context context) {
        return null;
    }

    /**
     * 获取GAID（当前未实现，返回null）
     */
    public String getGoogleAdId() {
        return null;
    }

    // ==================== 网络相关信息 ====================

    /**
     * 获取网络类型（使用NetworkType常量）
     * @return 网络类型常量（WIFI/5G/4G/3G/2G/NO_NETWORK/UNKNOWN）
     */
    public String getNetworkType() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return NetworkType.NETWORK_NO;
            }

            // A missing service or no active network both give NO_NETWORK. isNetworkConnected
            // treats only this value as disconnected.
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return NetworkType.NETWORK_NO;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // A null here gives UNKNOWN rather than NO_NETWORK, so isNetworkConnected still
            // reports connected.
            if (networkCapabilities == null) {
                return NetworkType.NETWORK_UNKNOWN;
            }

            // WiFi
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // WiFi is tested before cellular, so a network that has both transports reports
                // WIFI.
                return NetworkType.NETWORK_WIFI;
            }

            // 移动数据
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    return NetworkType.NETWORK_UNKNOWN;
                }

                // 检测5G（需要API 29+）
                // TelephonyManager.NETWORK_TYPE_NR = 41 (5G New Radio)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // 使用反射读取网络类型
                        java.lang.reflect.Method getNetworkTypeMethod = telephonyManager.getClass().getMethod("getNetworkType");
                        // Reads the network type reflectively from the runtime class. A value
                        // equal to NETWORK_TYPE_NR returns 5G. Any other value, or a logged
                        // failure, falls through to the permission-checked switch below.
                        int type = (Integer) getNetworkTypeMethod.invoke(telephonyManager);
                        if (type == TelephonyManager.NETWORK_TYPE_NR) {
                            return NetworkType.NETWORK_5G;
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "检测5G网络失败", e);
                    }
                }

                // 检测4G/3G/2G
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) 
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // The type is read again here. NR is not among the cases, so it can map to
                        // 5G only through the check above and otherwise reaches the default case.
                        int networkType = telephonyManager.getNetworkType();
                        switch (networkType) {
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                                // IWLAN is counted as 4G alongside LTE.
                                return NetworkType.NETWORK_4G;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                return NetworkType.NETWORK_3G;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                return NetworkType.NETWORK_2G;
                            default:
                                // Unlisted values, including NETWORK_TYPE_UNKNOWN, give UNKNOWN.
                                return NetworkType.NETWORK_UNKNOWN;
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "获取网络类型失败", e);
                        return NetworkType.NETWORK_UNKNOWN;
                    }
                } else {
                    // Without the permission, an active cellular link still reports UNKNOWN, so
                    // isMobileConnected returns false for it.
                    LogUtils.w(TAG, "获取网络类型失败：缺少READ_PHONE_STATE权限");
                    return NetworkType.NETWORK_UNKNOWN;
                }
            }

            // Active networks with neither WiFi nor cellular transport, such as Ethernet, end here
            // as UNKNOWN.
            return NetworkType.NETWORK_UNKNOWN;
        } catch (Exception e) {
            LogUtils.e(TAG, "获取网络类型失败", e);
            return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * 网络类型常量（静态内部类，便于使用）
     */
    public static final class NetworkType {
        /**
         * getAllDeviceInfo writes these strings as network_type, so changing them changes that
         * JSON output.
         */
        public static final String NETWORK_WIFI = "WIFI";
        public static final String NETWORK_5G = "5G";
        public static final String NETWORK_4G = "4G";
        public static final String NETWORK_3G = "3G";
        public static final String NETWORK_2G = "2G";
        public static final String NETWORK_NO = "NO_NETWORK";
        public static final String NETWORK_UNKNOWN = "UNKNOWN";
    }

    /**
     * 检查是否已连接WiFi
     */
    public boolean isWifiConnected() {
        // Each of the three connectivity checks runs a fresh getNetworkType lookup; nothing is
        // cached.
        String networkType = getNetworkType();
        return NetworkType.NETWORK_WIFI.equals(networkType);
    }

    /**
     * 检查是否已连接移动数据
     */
    public boolean isMobileConnected() {
        String networkType = getNetworkType();
        // Only the four generation values count. A cellular link reported as UNKNOWN returns
        // false.
        return NetworkType.NETWORK_5G.equals(networkType) || 
               NetworkType.NETWORK_4G.equals(networkType) || 
               NetworkType.NETWORK_3G.equals(networkType) || 
               NetworkType.NETWORK_2G.equals(networkType);
    }

    /**
     * 检查网络是否可用
     */
    public boolean isNetworkConnected() {
        String networkType = getNetworkType();
        // Every result except NO_NETWORK counts as connected, UNKNOWN included.
        return !NetworkType.NETWORK_NO.equals(networkType);
    }

    // ==================== 完整信息采集 ====================

    /**
     * 获取所有设备信息
     * @return JSON格式的设备信息字符串
     */
    public String getAllDeviceInfo() {
        try {
            // Any exception while building, such as a JSONException, drops every field and returns
            // "{}".
            JSONObject deviceInfo = new JSONObject();
            
            // 基本信息
            deviceInfo.put("device_id", getDeviceId());
            deviceInfo.put("manufacturer", getManufacturer());
            deviceInfo.put("brand", getBrand());
            deviceInfo.put("model", getDeviceModel());
            deviceInfo.put("os_version", getOsVersion());
            deviceInfo.put("screen_resolution", getScreenResolution());
            deviceInfo.put("language", getDeviceLanguage());
            deviceInfo.put("country", getDeviceCountry());
            
            // 运营商
            deviceInfo.put("carrier", getCarrierName());
            
            // 设备唯一标识（优先级：OAID > GAID > Android ID > IMEI > UUID），覆盖上面的device_id
            deviceInfo.put("device_id", getDeviceIdentifier());
            // JSONObject.put with a null value removes the key, so a lookup that returns null,
            // such as oaid or android_id, is absent from the output rather than written as null.
            deviceInfo.put("oaid", getOaid());
            deviceInfo.put("adid", getGoogleAdId());
            deviceInfo.put("android_id", getAndroidId());
            
            // 应用信息
            deviceInfo.put("device_os", getDeviceOs());
            deviceInfo.put("package_name", getPackageName());
            deviceInfo.put("app_name", getAppName());
            
            // 语言和时区
            deviceInfo.put("full_language", getFullLanguage());
            deviceInfo.put("display_language", getDisplayLanguage());
            deviceInfo.put("timezone_id", getTimeZoneId());
            deviceInfo.put("timezone_offset", getTimeZoneOffset());
            
            // 网络信息
            deviceInfo.put("network_type", getNetworkType());
            // Each of these flags repeats the network lookup, so they can disagree with
            // network_type if connectivity changes while the object is being built.
            deviceInfo.put("is_wifi", isWifiConnected());
            deviceInfo.put("is_mobile_data", isMobileConnected());
            deviceInfo.put("is_network_connected", isNetworkConnected());
            
            return deviceInfo.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "获取设备信息失败", e);
            return "{}";
        }
    }
}
