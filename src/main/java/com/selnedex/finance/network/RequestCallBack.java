/*
 * Receives the outcome of a send call, delivered by HttpTask on the handler thread.
 */
package com.selnedex.finance.network;

import java.io.IOException;

/**
 * Description:请求回调接口
 */
public abstract class RequestCallBack<T> {
    public abstract void onFailure(IOException e, String strMsg);
    public abstract void onSuccess(ResponseInfo<T> responseInfo);
}
