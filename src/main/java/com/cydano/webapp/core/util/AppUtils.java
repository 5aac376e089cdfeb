/*
 * Static helpers that check whether given packages are installed and open a store details page for
 * a package. Every install check funnels into isAppInstalled, which scans the installed-package
 * list; the named checks only pass in their package constants. Caught exceptions are logged and
 * turned into false or a no-op rather than rethrown.
 */
package com.cydano.webapp.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 应用相关工具类
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    public static final String PACKAGE_ALIPAY = "com.eg.android.AlipayGphone";

    //华为
    public static final String PACKAGE_ALIPAY_HUAWEI = "com.huawei.wallet.alipay";

    public static final String PACKAGE_WECHAT = "com.tencent.mm";

    public static final String PACKAGE_JD = "com.jingdong.app.mall";

    public static final String PACKAGE_ALIPAY_SANDBOX = "com.eg.android.AlipayGphoneRC";

    /**
     * 检查应用是否已安装
     *
     * @param context 上下文
     * @param packageName 包名
     * @return 如果应用已安装返回true，否则返回false
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or a null or empty name returns false without touching the
        // PackageManager.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 asks only for basic PackageInfo. On newer Android releases the list is
            // limited to packages visible to this app, so an installed package can still report
            // false.
            java.util.List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfos) {
                if (packageName.equals(packageInfo.packageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LogUtils.e(TAG, "isAppInstalled: 检查应用是否安装失败", e);
            return false;
        }
    }

    //判断支付宝应用是否存在（包含华为版本）
    public static boolean isAlipayInstalled(Context context) {
        // Stops at the first match, so up to three full package-list scans can run.
        return isAppInstalled(context, PACKAGE_ALIPAY) ||
                isAppInstalled(context, PACKAGE_ALIPAY_HUAWEI) ||
                isAppInstalled(context, PACKAGE_ALIPAY_SANDBOX) ;
    }
    /**
     * 检查微信是否已安装
     *
     * @param context 上下文
     * @return 如果微信已安装返回true，否则返回false
     */
    public static boolean isWechatInstalled(Context context) {
        return isAppInstalled(context, PACKAGE_WECHAT);
    }
    /**
     * 检查京东是否已安装
     *
     * @param context 上下文
     * @return 如果京东已安装返回true，否则返回false
     */
    public static boolean isJDInstalled(Context context) {
        return isAppInstalled(context, PACKAGE_JD);
    }


    /**
     * 打开应用市场中指定应用的详情页
     *
     * @param context 上下文
     * @param packageName 应用包名
     */
    public static void openAppStore(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            // 尝试打开应用商店
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            // Required when context is not an Activity, such as an application context; otherwise
            // startActivity may throw.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app handles market URIs, this throws ActivityNotFoundException, which is
            // caught and only logged.
            context.startActivity(marketIntent);
        } catch (Exception e) {
            LogUtils.e(TAG, "openAppDownloadPage: 打开应用市场失败", e);
        }
    }
}
