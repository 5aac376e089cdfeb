/*
 * Tests the small helpers. LinkUtils rejects blank and non-web links and needs a browser before it
 * opens a link. AppUtils detects installed payment apps and opens the app store. LoadingUtils
 * shows its overlay only on a live activity. PreferenceUtils writes, reads, removes and clears
 * values. LogUtils drops debug and info messages when debug mode is off.
 */
package com.cydano.webapp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.cydano.webapp.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 12: links, payment apps, the loading overlay, preferences and logging. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openUrlChecksTheLinkAndABrowser() {
        // A link of whitespace only counts as empty.
        LinkUtils.openUrl(app, "  ");
        assertEquals("链接不能为空", ShadowToast.getTextOfLatestToast());
        LinkUtils.openUrl(app, "ftp://files.example");
        assertEquals("仅支持网页链接（http/https）", ShadowToast.getTextOfLatestToast());
        // Without a browser that can handle the link, only a toast is shown and no activity is
        // started.
        LinkUtils.openUrl(app, "https://game.example");
        assertEquals("未检测到可用的浏览器，请安装后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // Registers a browser for a browsable VIEW intent on this exact URL, so the next call
        // finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        // The link is trimmed before the intent is built, as the data string below shows.
        LinkUtils.openUrl(app, " https://game.example ");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://game.example", started.getDataString());
    }

    @Test
    public void paymentAppsAndAppStore() {
        assertFalse(AppUtils.isAlipayInstalled(app));

        PackageInfo alipay = new PackageInfo();
        // Installing only this package is enough for isAlipayInstalled to return true.
        alipay.packageName = AppUtils.PACKAGE_ALIPAY_HUAWEI;
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        shadowOf(app.getPackageManager()).installPackage(alipay);
        assertTrue(AppUtils.isAlipayInstalled(app));
        // An empty package name is reported as not installed.
        assertFalse(AppUtils.isAppInstalled(app, ""));

        AppUtils.openAppStore(app, AppUtils.PACKAGE_WECHAT);
        assertEquals("market://details?id=com.tencent.mm", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loaderShowsOnlyOnAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingUtils.Loader loader = LoadingUtils.show(activity);
        assertTrue(loader.isShowing());
        // The overlay's dialog uses the SDK's MaterialDialogTheme.
        assertEquals(R.style.MaterialDialogTheme,
                ((ContextThemeWrapper) ShadowDialog.getLatestDialog().getContext()).getThemeResId());
        loader.close();
        assertFalse(loader.isShowing());

        // A plain application context yields a loader that is not showing and can still be closed.
        LoadingUtils.Loader none = LoadingUtils.show(app);
        assertFalse(none.isShowing());
        none.close();
        activity.finish();
        // A finishing activity gets no visible overlay either.
        assertFalse(LoadingUtils.show(activity).isShowing());
    }

    @Test
    public void preferencesAreWrittenReadAndRemoved() {
        PreferenceUtils.init(app);
        PreferenceUtils.putString("name", "player");
        PreferenceUtils.putBoolean("agreed", true);
        assertEquals("player", PreferenceUtils.getString("name", null));
        assertTrue(PreferenceUtils.getBoolean("agreed", false));

        PreferenceUtils.remove("name");
        assertNull(PreferenceUtils.getString("name", null));
        // clear removes the remaining keys as well.
        PreferenceUtils.clear();
        assertFalse(PreferenceUtils.getBoolean("agreed", false));
    }

    @Test
    public void releaseLoggingKeepsOnlyWarningsAndErrors() {
        LogUtils.setDebug(false);
        try {
            LogUtils.d("Pay", "debug");
            LogUtils.i("Pay", "info");
            LogUtils.w("Pay", "warning");
            LogUtils.e("Pay", "error");
        } finally {
            // Restored in finally, so other tests keep debug logging even if a call above throws.
            LogUtils.setDebug(true);
        }
        LogUtils.d("Pay", "debug again");
        // Messages are logged under the tag with the JWH5_ prefix, in call order. The debug and
        // info calls made with debug off are missing, and debug logging works again once debug
        // mode is back on.
        assertEquals("[warning, error, debug again]", ShadowLog.getLogsForTag("JWH5_Pay").stream()
                .map(item -> item.msg).collect(java.util.stream.Collectors.toList()).toString());
    }
}
