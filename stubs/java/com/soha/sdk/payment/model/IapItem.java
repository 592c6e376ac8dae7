// Stand-in for the game SDK's product model (the real SDK is not served), read by Gson.
package com.soha.sdk.payment.model;

public class IapItem {
    private String point;
    private long price;
    private String image;
    private String order_info;

    public String getPoint() {
        return point;
    }

    public long getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }

    public String getOrder_info() {
        return order_info;
    }
}
