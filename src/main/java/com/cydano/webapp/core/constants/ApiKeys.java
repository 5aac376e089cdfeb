/*
 * Backend base URL and endpoint paths, which HttpUtils joins into request URLs.
 */
package com.cydano.webapp.core.constants;

/**
 * Api常量
 */
public class ApiKeys {
    /**
     * GET requests prepend this unless given an absolute url; POST always prepends it.
     */
    public static final String BASE_URL = "https://api.backend.example";

    public static final String ACTIVATE_URI = "/reported/activate/info";

    public static final String CRASH_REPORT_URI = "/reported/app-crash/info";

    public static final String GENERIC_URL = "/generic/index/standard";

}
