// Stand-in for the game SDK's ads callback (the real ads SDK is not served).
package com.example.sohaads.ads.callback;

public interface AdsCallbackForGame {
    void onLoadSuccess();

    void onRewardedSuccess();

    void onNotCompleted();

    void onLoadFailAllAds(String id);
}
