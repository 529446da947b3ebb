package com.lt.app.model;

/**
 * 网关返回结果, code 为 0 表示成功
 */
public class ResponseWrapper<T> {
    public int code;
    public String msg;
    public T data;
}
