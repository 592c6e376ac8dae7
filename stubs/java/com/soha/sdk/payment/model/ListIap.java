// Stand-in for the game SDK's product list model (the real SDK is not served), read by Gson.
package com.soha.sdk.payment.model;

import java.util.List;

public class ListIap {
    private List<IapItem> data;

    public List<IapItem> getData() {
        return data;
    }
}
