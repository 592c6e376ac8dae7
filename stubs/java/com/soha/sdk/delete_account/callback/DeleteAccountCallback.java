// Stand-in for the game SDK's delete-account callback (the real SDK is not served).
package com.soha.sdk.delete_account.callback;

public interface DeleteAccountCallback {
    void onSuccess();

    void onFail(String s);
}
