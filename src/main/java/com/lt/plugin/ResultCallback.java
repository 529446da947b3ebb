package com.lt.plugin;

/**
 * 执行结果回调
 */

public interface ResultCallback {
    /**
     * @param code 错误码, 0 表示成功
     * @param msg  结果
     */
    void onResult(int code, String msg);
}
