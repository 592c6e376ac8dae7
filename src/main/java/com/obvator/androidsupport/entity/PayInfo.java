/*
 * Holds one order's details, all set once by the constructor with no setters. Only extrasParams is
 * exposed, and SDKWork_soha.pay sends it to the SDK in place of the payInfo string whenever the
 * activity holds a PayInfo.
 */
package com.obvator.androidsupport.entity;

/**
 * One order as the game asked for it in SupportActivity.pay, kept for the channel.
 */
public class PayInfo {
    private String userId;
    private int goodsId;
    private int count;
    private String goodsName;
    private String extrasParams;
    private int amount;
    private String serverId;
    private String cpOrderId;
    private String notifyUrl;

    public PayInfo(String userId, int goodsId, int count, String goodsName, String extrasParams,
                   int amount, String serverId, String cpOrderId, String notifyUrl) {
        this.userId = userId;
        this.goodsId = goodsId;
        this.count = count;
        this.goodsName = goodsName;
        this.extrasParams = extrasParams;
        this.amount = amount;
        this.serverId = serverId;
        this.cpOrderId = cpOrderId;
        this.notifyUrl = notifyUrl;
    }

    public String getExtrasParams() {
        return extrasParams;
    }
}
