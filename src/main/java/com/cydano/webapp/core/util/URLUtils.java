/*
 * Form-encodes a value over its UTF-8 bytes, so a space becomes '+' and reserved characters become
 * percent escapes.
 */
package com.cydano.webapp.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL工具类
 */
public class URLUtils {

    /**
     * 按UTF-8进行URL编码
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new AssertionError(e);
        }
    }
}
