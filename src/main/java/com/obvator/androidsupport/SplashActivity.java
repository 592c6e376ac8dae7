/*
 * Passes launch data on to SupportActivity: it takes the intent's data URI string, or the "data"
 * extra when that is empty, saves it under "pullupInfo" in private preferences, then starts
 * SupportActivity and closes itself.
 */
package com.obvator.androidsupport;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("JPUSHDEMO", "SPLASHACTIVITY JUMP PUSH");
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
        String pullupInfo = getIntent().getDataString();
        if (TextUtils.isEmpty(pullupInfo)) {
        	pullupInfo = getIntent().getStringExtra("data");
        }
        Log.i("SplashActivity", "pullupInfo:" + pullupInfo);
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE); 
        SharedPreferences.Editor editor = sp.edit(); 
        // A null value removes the key when neither source is present.
        editor.putString("pullupInfo", pullupInfo); 
        // commit writes synchronously, so the value is saved before SupportActivity is launched.
        editor.commit();
        startActivity(intent);
        finish();
    }
}
