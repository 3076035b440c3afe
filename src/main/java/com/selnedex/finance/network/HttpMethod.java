/*
 * Selects how HttpTask builds a request: GET without body, POST with form body.
 */
package com.selnedex.finance.network;

/**
 * Description:方法枚举类
 */
public enum HttpMethod {
    POST, GET;
}
