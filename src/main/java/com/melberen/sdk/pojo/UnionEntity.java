/*
 * Holds order info and mode strings, both set once by the constructor, with no setters to change
 * them later.
 */
package com.melberen.sdk.pojo;

/**
 * 云闪付支付参数
 */
public class UnionEntity {
    private String orderInfo;
    private String mode;

    public UnionEntity(String orderInfo, String mode) {
        this.orderInfo = orderInfo;
        this.mode = mode;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getMode() {
        return mode;
    }
}
