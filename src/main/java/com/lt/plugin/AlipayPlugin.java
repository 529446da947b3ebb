package com.lt.plugin;

/**
 * 支付宝
 */

public interface AlipayPlugin extends UrlInterceptor {
}
