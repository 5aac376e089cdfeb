package com.cydano.webapp.core.exception;

import java.io.IOException;

/**
 * HTTP请求异常，携带HTTP状态码。
 * An IOException, so that OkHttp hands one thrown by an interceptor to Callback.onFailure.
 */
public class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
