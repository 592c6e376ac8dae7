// Stand-in for the game SDK's server answer model (the real SDK is not served), read by Gson.
package com.soha.sdk.base;

public class BaseResponse {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
