/*
 * Fetches the signed-in user's coin balance from the game server in the background and passes it
 * to the callback as a decimal string. The login result supplies the query, and onPostExecute
 * parses the answer.
 */
package com.demo.sdksoha;

import android.net.Uri;

import com.obvator.mobilesdk.sdk.httphelper.AsyncHttpTask;
import com.soha.sdk.login.model.SohaLoginResult;

import org.json.JSONObject;

/**
 * Asks the game server for the signed-in user's coin. The server answers {"coin": n}; a failed
 * request leaves the callback uncalled.
 */
public class GetUserCoin extends AsyncHttpTask {
    private static final String API_COIN = "http://demo.example/api/a/GET/mobile/CoinDemo";
    private final SohaLoginResult loginResult;
    private final GetCoinCallback callback;

    public GetUserCoin(SohaLoginResult loginResult, GetCoinCallback callback) {
        this.loginResult = loginResult;
        this.callback = callback;
    }

    @Override
    protected AsyncHttpTaskResult doInBackground(String... params) {
        // The execute arguments are ignored. The URL is rebuilt from the login result, with uid
        // and token added as query parameters that Uri encodes.
        return super.doInBackground(Uri.parse(API_COIN).buildUpon()
                .appendQueryParameter("uid", loginResult.getUserId())
                .appendQueryParameter("token", loginResult.getAccessToken())
                .build().toString());
    }

    @Override
    protected void onPostExecute(AsyncHttpTaskResult result) {
        if (result.responseData == null) {
            return;
        }
        try {
            // The coin is read as a long and turned into text, so {"coin": 250} reaches the
            // callback as "250"; a missing or non-numeric coin throws and is only printed.
            callback.getCoinResult(String.valueOf(new JSONObject(new String(result.responseData, "UTF-8")).getLong("coin")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface GetCoinCallback {
        void getCoinResult(String s);
    }
}
