/*
 * Sends a coded data request to the generic endpoint. Common parameters, the code and the caller's
 * extensions are merged into one JSON object. That object is RSA-OAEP encrypted with the stored
 * public key, URL-encoded and posted as the single field encV2. Results and errors reach the
 * caller only through the CallbackListener, which may be null.
 */
package com.cydano.webapp.core.repository;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cydano.webapp.core.callback.CallbackListener;
import com.cydano.webapp.core.constants.ApiKeys;
import com.cydano.webapp.core.constants.PreferenceKeys;
import com.cydano.webapp.core.http.HttpUtils;
import com.cydano.webapp.core.http.RequestParams;
import com.cydano.webapp.core.http.interceptor.HeaderInterceptor;
import com.cydano.webapp.core.util.LogUtils;
import com.cydano.webapp.core.util.RSAUtils;
import com.cydano.webapp.core.util.URLUtils;

import java.util.Map;

/**
 * 功能模块类
 */
public class GenericRepository extends ApiBase {
    private static final String TAG = "GenericRepository";
    public GenericRepository(Context mContext) {
        super(mContext);
    }


    /**
     * 接口SDK数据接口
     */

    public void getInfo(String code, JsonObject params, CallbackListener listener) {
        try {
            // 获取公共参数
            JsonObject requestData = RequestParams.getInstance().getCommonParams();

            // 添加code字段
            requestData.addProperty("code", code);

            // 合并扩展参数
            if (params != null) {
                for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                    // Gson's add overwrites an existing member, so an extension key equal to a
                    // common parameter or to code replaces that value; for example, params
                    // {"code":"x"} sends x instead of the code argument.
                    requestData.add(entry.getKey(), entry.getValue());
                }
            }
            // 加密请求数据
            String encryptData = RSAUtils.encrypt(requestData.toString(),
                    PreferenceKeys.PUBLIC_KEY,
                    "RSA-OAEP");
            JsonObject data = new JsonObject();
            data.addProperty("encV2", URLUtils.encode(encryptData));
            HttpUtils httpUtils = HttpUtils.getInstance();
            // A new HeaderInterceptor is handed to the shared HttpUtils on every call, before
            // posting.
            httpUtils.addInterceptor(new HeaderInterceptor());

            // 发送请求
            httpUtils.post(ApiKeys.GENERIC_URL, data,
                    response -> {
                        if (listener != null) {
                            listener.success(response);
                        }
                    },
                    (msg, err) -> {
                        LogUtils.e(TAG, "失败：" + err);
                        if (listener != null) {
                            listener.failure(msg, err);
                        }
                    });

        } catch (Exception e) {
            // Any exception thrown while building, encrypting or encoding, or thrown by post()
            // itself, lands here. The failure callback then runs on the calling thread with the
            // exception message, which can be null.
            LogUtils.e(TAG , "参数错误", e);
            if (listener != null) {
                listener.failure(e.getMessage(), e);
            }
        }

    }

}
