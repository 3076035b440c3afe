/*
 * Collects request parameters in a single map that HttpTask turns into a POST form body.
 */
package com.selnedex.finance.network;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Description:请求参数封装
 */
public class RequestParams {
    private HashMap<String, String> mMap =new HashMap<>();

    public void addQueryStringParameter(String key, String value) {
        // Null or empty values become ""; a repeated key replaces the earlier value. Both add
        // methods fill the same map.
        value = TextUtils.isEmpty(value)?"":value;
        mMap.put(key, value);
    }
    public void addBodyParameter(String key, String value) {
        value = TextUtils.isEmpty(value)?"":value;
        mMap.put(key, value);
    }
    public HashMap<String, String> getParameter(){
        return mMap;
    }
}
