/*
 * Order details for WeChat Pay: amount, paid flag and the signed parameters of a payment request.
 */
package com.lt.app.model;

/**
 * 微信支付订单, 字段即 PayReq 的参数
 */
public class PayWxResult {
    public String orderid;
    public String amount;
    public boolean paid;
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String packageValue;
    public String timeStamp;
    public String sign;
}
