// Stand-in for the game SDK's locale helper (the real SDK is not served): applies the language
// kept by SohaSDK.setLanguage to a context.
package com.soha.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.soha.sdk.SohaSDK;

import java.util.Locale;

public class LocaleManager {
    private static final LocaleManager INSTANCE = new LocaleManager();

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    public Context setLocale(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(SohaSDK.getInstance().getLanguage(context)));
        return context.createConfigurationContext(config);
    }
}
