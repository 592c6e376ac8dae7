// Stand-in for the game SDK's Application class (the real SDK is not served).
package com.soha.sdk;

import android.app.Application;

import com.soha.sdk.utils.PrefUtils;

public class SohaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PrefUtils.init(this);
    }
}
