/*
 * Integer and string constants for response handling; HttpUtils compares TOKENEXPIRED with HTTP
 * status codes.
 */
package com.cydano.webapp.core.http;

public class HttpEnum {

    public static final String TYPE = "success";
    public static final int ERROR_CODE = 0;
    public static final int SUCCESS_CODE = 1;
    public static final int SUCCESS = 200; //成功
    public static final int TIMEOUT = 10042;//超时
    public static final int FAILED = 100400;//失败
    /**
     * Matches HTTP 401 Unauthorized.
     */
    public static final int TOKENEXPIRED = 401;//Token过期

}
