/*
 * Opens an http or https URL in an external app after trimming it and checking that some activity
 * can handle it. Each rejection or failure is reported to the user with a toast instead of being
 * thrown.
 */
package com.cydano.webapp.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * 链接工具
 * 负责校验并打开外部浏览器
 */
public class LinkUtils {
    private static final String TAG = "LinkUtils";

    /**
     * 校验并打开外部浏览器（仅支持 http/https）
     */
    public static void openUrl(Context context, String url) {
        String target = url.trim();
        if (target.isEmpty()) {
            ToastUtils.show(context, "链接不能为空");
            return;
        }
        // 仅允许 http/https
        if (!(target.startsWith("http://") || target.startsWith("https://"))) {
            ToastUtils.show(context, "仅支持网页链接（http/https）");
            return;
        }
        try {
            Uri uri = Uri.parse(target);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets a non-Activity Context start the browser. CLEAR_TASK, which needs
            // NEW_TASK, clears the target task's existing activities first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 检查可用浏览器
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Only activities matching the DEFAULT category are counted. With none, a toast is
            // shown and nothing starts.
            boolean hasUsable = false;
            for (ResolveInfo ri : infos) {
                if (ri.activityInfo != null) { hasUsable = true; break; }
            }
            if (!hasUsable) {
                ToastUtils.show(context, "未检测到可用的浏览器，请安装后重试");
                return;
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Every failure from parsing, querying or starting the activity ends here; the
            // exception itself is not logged.
            ToastUtils.show(context, "链接格式错误或无法打开");
        }
    }
}
