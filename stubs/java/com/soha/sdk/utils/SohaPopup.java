// Stand-in for the game SDK's popup manager (the real SDK is not served). The stand-in shows no
// popups of this kind, so there is nothing to lay out again after a rotation.
package com.soha.sdk.utils;

import android.app.Activity;

public class SohaPopup {
    private static final SohaPopup INSTANCE = new SohaPopup();

    public static SohaPopup getInstance() {
        return INSTANCE;
    }

    public void updatePopupRotateScreen(Activity activity) {
    }
}
