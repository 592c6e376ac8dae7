// Stand-in for the game SDK's product list callback (the real SDK is not served).
package com.soha.sdk;

import com.soha.sdk.payment.model.ListIap;

public interface PaymentNewCallBack {
    void onSuccess(ListIap productModelList);

    void onFailure();
}
