// Stand-in for the game SDK's payment result (the real SDK is not served).
package com.soha.sdk.payment.model;

public class SohaPayResult {
    private final boolean success;
    private final String message;

    public SohaPayResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
