package com.selnedex.finance.network;

import java.io.IOException;

/**
 * Description:请求回调接口
 */
public abstract class RequestCallBack<String> {
    /**
     * The type parameter is named String, so strMsg has the parameter's type, not
     * java.lang.String.
     */
    public abstract void onFailure(IOException e, String strMsg);
    public abstract void onSuccess(ResponseInfo<String> responseInfo);
}
