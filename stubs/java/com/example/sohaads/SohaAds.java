// Stand-in for the game SDK's ads module (the real ads SDK is not served). There is no ad
// network here, so every rewarded video ends in onLoadFailAllAds.
package com.example.sohaads;

import android.app.Activity;
import android.util.Log;

import com.example.sohaads.ads.callback.AdsCallbackForGame;

public class SohaAds {
    private static final SohaAds INSTANCE = new SohaAds();

    public static SohaAds getInstance() {
        return INSTANCE;
    }

    public void loadAds(Activity activity) {
        Log.i("SohaAds", "loadAds: no ad network");
    }

    public void showAdsRewardedVideoWithAdsId(AdsCallbackForGame callback, Activity activity, String adsId) {
        callback.onLoadFailAllAds(adsId);
    }
}
