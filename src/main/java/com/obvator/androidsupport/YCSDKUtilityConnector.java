/*
 * Connects root and package checks and a persistent identifier pair to the activity's game-facing
 * methods. showmeyourmoney returns the saved random identifier, and on first use it also creates a
 * short hash-derived value, which whoisyourdaddy returns. Both values live in the same private
 * preferences file, so whoisyourdaddy gives "" until showmeyourmoney has once succeeded.
 */
package com.obvator.androidsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.obvator.mobilesdk.sdk.Utility;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class YCSDKUtilityConnector {

	public static boolean isRoot(){
		return Utility.isRoot();
	}
	
	/**
	 * Linear scan of the installed packages; a null name always gives 0.
	 */
	public static int isInstalledPackage(Context context, String packagename){
		for(PackageInfo item : Utility.getAllPackage(context)){
			if(packagename != null && packagename.equals(item.packageName)){
				return 1;
			}
		}
		return 0;
	}
	
    // 保存DID
    static final String PREFS_NAME = "fff";
    static final String KEY_UUID = "ss";
    static final String KEY_HASH = "ae3b";
    static final String SALT = "3878c726";

    /**
     * Hex digits that turn each digest byte into two characters.
     */
    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /**
     * 在本地保存生成的DID
     */
    public static String showmeyourmoney(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, "");
        if (uuid != null && !uuid.equals("")) {
            return uuid;
        } else {
            // The new identifier is a dashless random UUID, which is salted and MD5-hashed. Digest
            // bytes 3 down to 0 become hex, so bytes 12 34 56 78 give "78563412".
            uuid = UUID.randomUUID().toString().replace("-", "");
            String tmp = uuid + SALT;
            byte[] hash;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(tmp.getBytes());
                hash = messageDigest.digest();
                StringBuilder hex = new StringBuilder();
                if (hash.length > 4) {
                    for (int i = 3; i >= 0; --i) {
                        hex.append(mChars[(hash[i] & 0xff) >> 4]);
                        hex.append(mChars[hash[i] & 0xf]);
                    }

                    String result = hex.toString().trim().toUpperCase(Locale.US);
                    // The hash is committed before the identifier, so a stored identifier implies
                    // a stored hash.
                    prefs.edit().putString(KEY_HASH, result).commit();
                    prefs.edit().putString(KEY_UUID, uuid).commit();
                }
            } catch (Exception e) {
            }
            // If hashing throws, nothing is saved, so the next call creates a different
            // identifier.
            return uuid;
        }
    }

    public static String whoisyourdaddy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_HASH, "");
    }
}
