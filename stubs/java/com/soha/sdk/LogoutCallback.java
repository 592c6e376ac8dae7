// Stand-in for the game SDK's logout callback (the real SDK is not served).
package com.soha.sdk;

public interface LogoutCallback {
    void onLogout();
}
