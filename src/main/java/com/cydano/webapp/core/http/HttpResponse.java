package com.cydano.webapp.core.http;

import com.google.gson.JsonElement;

/**
 * 接口统一响应（由Gson解析）
 */
public class HttpResponse {
    /**
     * Gson fills these fields by name from the answer's JSON keys, so renaming a field breaks
     * parsing of that key.
     */
    private String message;
    /**
     * An object for a configured result, an array when nothing is configured.
     */
    private JsonElement data;
    /**
     * Kept as the server's literal text, since the signature covers it as sent.
     */
    private String timestampFloat;
    private String signature;

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }

    public String getTimestampFloat() {
        return timestampFloat;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "HttpResponse{message='" + message + "', data=" + data
                + ", timestampFloat='" + timestampFloat + "', signature='" + signature + "'}";
    }
}
