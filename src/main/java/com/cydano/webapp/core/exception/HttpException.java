package com.cydano.webapp.core.exception;

import java.io.IOException;

/**
 * HTTP请求异常（code为HTTP状态码）。
 * An IOException, so that OkHttp hands one thrown by an interceptor to Callback.onFailure.
 */
public class HttpException extends IOException {

    public HttpException(int code, String message) {
        super(message);
    }
}
