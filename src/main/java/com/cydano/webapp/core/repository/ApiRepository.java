/*
 * Process-wide holder that creates and hands out the generic and report repositories. The nested
 * holder class builds the instance lazily on the first getInstance() call. init must run before
 * the getters, which return null until then.
 */
package com.cydano.webapp.core.repository;

import android.content.Context;

import com.cydano.webapp.core.util.LogUtils;

//管理器
public class ApiRepository {

    private static final String TAG = "ApiRepository";
    private static final class InstanceHolder {
        private static final ApiRepository instance = new ApiRepository();
    }

    private Context mContext;
    private GenericRepository genericRepository;
    private ReportRepository reportRepository;
    private ApiRepository() {}

    public static ApiRepository getInstance() {
        return InstanceHolder.instance;
    }

    //初始化管理器
    public void init(Context context) {
        // Calling init again replaces both repositories with new ones bound to the new context.
        this.mContext = context;

        genericRepository=new GenericRepository(mContext);
        reportRepository=new ReportRepository(mContext);
        LogUtils.i(TAG, "API管理器初始化成功");
    }


    /**
     * 通用接口
     */

    public GenericRepository getGenericRepository(){
        return genericRepository;
    }

    /**
     * 上报仓库
     */
    public ReportRepository getReportRepository(){
        return reportRepository;
    }



}
