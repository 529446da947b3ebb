package com.lt.app.model;

/**
 * 支付宝订单: 打开 url 完成支付
 */
public class PayAliResult {
    public String orderid;
    public String amount;
    public boolean paid;
    public String url;
}
