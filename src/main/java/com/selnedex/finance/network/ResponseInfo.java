/*
 * Carries a request's result, either the body text or the saved file path, plus the response
 * headers.
 */
package com.selnedex.finance.network;

import okhttp3.Headers;

/**
 * Description:请求返回的实体类
 */
public class ResponseInfo<T> {
    public T result;
    private Headers mHeaders;

    public Headers getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Headers headers) {
        this.mHeaders = headers;
    }
}
