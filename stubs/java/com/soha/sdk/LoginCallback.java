// Stand-in for the game SDK's sign-in callback (the real SDK is not served).
package com.soha.sdk;

import com.soha.sdk.login.model.SohaLoginResult;

public interface LoginCallback {
    void onSuccess(SohaLoginResult sohaLoginResult);

    void onError();

    void onCancel();
}
