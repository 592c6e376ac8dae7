// Stand-in for the game SDK's Retrofit factory (the real SDK is not served): a real Retrofit on
// the game server's base URL, answering on the main thread as Retrofit does on Android.
package com.soha.sdk.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitService {
    private static final String BASE_URL = "http://demo.example/";

    public static <T> T create(Class<T> service) {
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build()
                .create(service);
    }
}
