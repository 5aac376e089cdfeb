/*
 * Base for repositories, holding the Context passed in by each subclass constructor.
 */
package com.cydano.webapp.core.repository;

import android.content.Context;

public class ApiBase {
    protected static final String TAG = "ApiBase";
    protected Context context;

    public ApiBase(Context mContext) {
        this.context = mContext;
    }
}
