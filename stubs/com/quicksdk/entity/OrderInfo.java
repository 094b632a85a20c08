/*
 * Stand-in for the QuickSDK channel SDK (sign-in and billing are not rebuilt here): only the
 * members this project calls. Calls reach the notifiers registered with QuickSDK, as the channel
 * would: login signs in a guest account, payment always answers unpaid.
 */
package com.quicksdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public String getCpOrderID() {
        return (String) values.get("cpOrderID");
    }

    public void setCpOrderID(String v) { values.put("cpOrderID", v); }
    public void setGoodsName(String v) { values.put("goodsName", v); }
    public void setGoodsDesc(String v) { values.put("goodsDesc", v); }
    public void setCount(int v) { values.put("count", v); }
    public void setAmount(double v) { values.put("amount", v); }
    public void setGoodsID(String v) { values.put("goodsID", v); }
    public void setExtrasParams(String v) { values.put("extrasParams", v); }

    @Override
    public String toString() {
        return values.toString();
    }
}
