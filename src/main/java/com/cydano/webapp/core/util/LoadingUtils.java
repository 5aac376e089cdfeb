/*
 * Shows a non-cancelable progress spinner in a transparent dialog over an Activity and returns a
 * Loader, which is the handle for dismissing it. When the Context is not a live Activity, show
 * returns a Loader with no dialog. Callers can therefore call close and isShowing on any result
 * without null checks. A Loader closes its dialog at most once.
 */
package com.cydano.webapp.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cydano.webapp.core.R;

import java.util.Objects;

/**
 * 界面工具类，目前用于显示全局加载遮罩。
 */
public class LoadingUtils {
    private static final String TAG = "LoadingUtils";

    /**
     * 显示无文案的加载提示。
     *
     * @return Loader 实例，调用 {@link Loader#close()} 关闭提示
     */
    public static Loader show(Context context) {
        // A null message only drops the suffix from the debug log line.
        return show(context, null);
    }

    /**
     * 显示加载提示，文案仅写入日志。
     */
    public static Loader show(Context context, String message) {
        // 检查是否是Activity
        if (!(context instanceof Activity)) {
            LogUtils.e(TAG, "Context is not an Activity! Cannot show dialog.");
            // An empty Loader: close does nothing and isShowing returns false. The finishing or
            // destroyed case below returns the same.
            return new Loader(null);
        }
        
        Activity activity = (Activity) context;
        // 检查Activity是否已销毁
        if (activity.isFinishing() || activity.isDestroyed()) {
            LogUtils.w(TAG, "Activity is finishing or destroyed, skip showing loader.");
            return new Loader(null);
        }
        
        LogUtils.d(TAG, "显示加载提示" + (message != null ? ": " + message : ""));
        
        // 创建Dialog显示Activity级别的loading
        Dialog dialog = new Dialog(context, R.style.MaterialDialogTheme);
        // Android requires window features to be requested before setContentView, which is called
        // further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not dismiss the dialog, so the spinner stays until the
        // returned Loader's close is called.
        dialog.setCancelable(false); // 禁止用户手动关闭
        
        // 设置Dialog背景透明
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // 创建居中的ProgressBar布局
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        // 创建ProgressBar
        ProgressBar progressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, progressParams);
        
        dialog.setContentView(layout);
        dialog.show();
        
        return new Loader(dialog);
    }

    /**
     * 加载提示句柄，调用 {@link #close()} 可关闭遮罩。
     */
    public static class Loader {
        /**
         * Null for an empty Loader and after a successful close.
         */
        private Dialog dialog;

        private Loader(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * 关闭遮罩。
         */
        public void close() {
            // Clearing the field makes later calls no-ops. A dialog that was already dismissed
            // some other way is left referenced and not dismissed again.
            if (dialog != null && dialog.isShowing()) {
                LogUtils.d(TAG, "关闭加载提示");
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * 判断遮罩是否仍在显示。
         */
        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }
    }
}
