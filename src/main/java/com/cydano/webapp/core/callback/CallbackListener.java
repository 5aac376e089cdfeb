/*
 * Callback contract: success delivers an HttpResponse, failure a message and exception.
 */
package com.cydano.webapp.core.callback;

import com.cydano.webapp.core.http.HttpResponse;

public interface CallbackListener {
    void success(HttpResponse httpResponse);
    void failure(String msg,Exception e);
}
