// Stand-in for the game SDK's sign-in result (the real SDK is not served), stored as JSON by Gson.
package com.soha.sdk.login.model;

public class SohaLoginResult {
    private String userId;
    private String username;
    private String avatar;
    private String accessToken;

    public SohaLoginResult(String userId, String username, String accessToken) {
        this.userId = userId;
        this.username = username;
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
