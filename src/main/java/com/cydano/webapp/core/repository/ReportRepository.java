/*
 * Reports device activation to the server. Common parameters are merged with optional extensions,
 * logged, RSA-OAEP encrypted with the stored public key, URL-encoded and posted under encV2 to the
 * activation URI. The flow matches GenericRepository.getInfo except that no code field is added.
 * Outcomes arrive only through the optional CallbackListener.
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

public class ReportRepository extends ApiBase {
    private static final String TAG = "ReportRepository";
    public ReportRepository(Context mContext) {
        super(mContext);
    }


    /**
     * 向服务器上报设备激活信息
     * @param params 扩展参数
     * @param listener 回调监听器
     */
    public void activate(JsonObject params, CallbackListener listener) {
        try {
            // 获取公共参数
            JsonObject requestData = RequestParams.getInstance().getCommonParams();
            // 合并扩展参数
            if (params != null) {
                for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                    // Later keys win: an extension entry with the same name as a common parameter
                    // replaces it, since JsonObject.add overwrites.
                    requestData.add(entry.getKey(), entry.getValue());
                }
            }
            // The full plaintext payload is written to the warning log before encryption.
            LogUtils.w(TAG, "激活数据："+requestData.toString());
            String encryptData = RSAUtils.encrypt(requestData.toString(),
                    PreferenceKeys.PUBLIC_KEY,
                    "RSA-OAEP");
            JsonObject data = new JsonObject();
            data.addProperty("encV2", URLUtils.encode(encryptData));
            HttpUtils httpUtils = HttpUtils.getInstance();
            httpUtils.addInterceptor(new HeaderInterceptor());
            // 发送上报请求
            httpUtils.post(ApiKeys.ACTIVATE_URI, data,
                    response -> {
                        if (listener != null) {
                            listener.success(response);
                        }
                    },
                    (msg, err) -> {
                        // Unlike the generic request, this failure log includes the message text
                        // and passes the error as the throwable.
                        LogUtils.e(TAG, "SDK激活失败：" + msg, err);
                        if (listener != null) {
                            listener.failure(msg, err);
                        }
                    });

        } catch (Exception e) {
            // Exceptions from parameter assembly, encryption, encoding or a throw from post() end
            // here. listener.failure then receives e.getMessage(), which may be null.
            LogUtils.e(TAG, "SDK激活参数错误", e);
            if (listener != null) {
                listener.failure(e.getMessage(), e);
            }
        }

    }
}
