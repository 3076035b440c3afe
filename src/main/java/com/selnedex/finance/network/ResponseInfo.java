package com.selnedex.finance.network;

import okhttp3.Headers;

/**
 * Description:请求返回的实体类
 */
public class ResponseInfo<String> {
    /**
     * String here is the class's type parameter, so result has that type.
     */
    public String result;
    private Headers mHeaders;

    public Headers getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Headers headers) {
        this.mHeaders = headers;
    }
}
