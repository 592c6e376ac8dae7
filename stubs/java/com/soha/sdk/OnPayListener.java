// Stand-in for the game SDK's product payment listener (the real SDK is not served).
package com.soha.sdk;

public interface OnPayListener {
    void onSuccessPaymentCoin(String msg);

    void onFail();

    void onMaintenancePayment();
}
