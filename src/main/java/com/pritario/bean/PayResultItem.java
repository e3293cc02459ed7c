/*
 * Plain holder for one payment result whose public string fields are set directly, with toString
 * turning them into a flat JSON-style object string.
 */
package com.pritario.bean;

public class PayResultItem {

    public String payType;

    //交易流水号
    public String orderId;

    //交易金额
    public String amount;

    //支付账号ID
    public String payAccountId;

    //货币符号
    public String currency;


    @Override
    public String toString() {
        // Fields are joined by plain string concatenation, so a null field shows up as the quoted
        // word null.
        return  "{" +
                "\"payType\":\"" + payType + "\", " +
                "\"orderId\":\"" + orderId + "\", " +
                "\"amount\":\"" + amount + "\", " +
                "\"payAccountId\":\"" + payAccountId + "\", " +
                "\"currency\":\"" + currency + "\"" +
                "}";
    }
}
