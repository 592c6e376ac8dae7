// Stand-in for the game SDK's old payment callback (the real SDK is not served).
package com.soha.sdk;

import com.soha.sdk.payment.model.SohaPayResult;

public interface PayCallback {
    void onPayCallback(SohaPayResult result);
}
