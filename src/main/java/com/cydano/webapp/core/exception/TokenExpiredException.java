/*
 * HttpException raised by HttpUtils' default interceptor when a response has status 401.
 */
package com.cydano.webapp.core.exception;

public class TokenExpiredException extends HttpException {
    public TokenExpiredException(int code, String message) {
        super(code, message);
    }
}
