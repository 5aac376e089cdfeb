/*
 * Wraps android.util.Log so every tag gets the JWH5_ prefix: tag "LinkUtils" is logged as
 * "JWH5_LinkUtils". Debug and info output can be switched off globally, while warnings and errors
 * are always written.
 */
package com.cydano.webapp.core.util;

import android.util.Log;

/**
 * 日志工具类
 * 统一日志格式，添加"JWH5_"前缀
 */
public class LogUtils {
    
    /**
     * A process-wide switch read only by d and i; setDebug(false) silences those two for every
     * caller.
     */
    private static boolean isDebug = true; // 默认开启Debug模式
    private static final String TAG_PREFIX = "JWH5_";
    
    /**
     * 设置Debug模式
     */
    public static void setDebug(boolean debug) {
        isDebug = debug;
    }
    
    /**
     * Debug日志
     */
    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(TAG_PREFIX + tag, message);
        }
    }
    
    /**
     * Info日志
     */
    public static void i(String tag, String message) {
        if (isDebug) {
            Log.i(TAG_PREFIX + tag, message);
        }
    }
    
    /**
     * Warning日志
     */
    public static void w(String tag, String message) {
        Log.w(TAG_PREFIX + tag, message);
    }
    
    /**
     * Error日志
     */
    public static void e(String tag, String message) {
        Log.e(TAG_PREFIX + tag, message);
    }
    
    /**
     * Warning日志（带异常）
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(TAG_PREFIX + tag, message, throwable);
    }
    
    /**
     * Error日志（带异常）
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(TAG_PREFIX + tag, message, throwable);
    }
}
