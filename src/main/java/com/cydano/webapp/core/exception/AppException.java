/*
 * Application-wide checked exception that carries only a message.
 */
package com.cydano.webapp.core.exception;

/**
 * 应用程序全局异常类（继承自Exception）
 */
public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
