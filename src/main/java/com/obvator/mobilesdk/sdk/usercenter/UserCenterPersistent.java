/*
 * Keeps user-center state in the private SharedPreferences file named yc.mobilesdk.usercenter. It
 * stores a JSON array of accounts under "accounts", the auto-login flag under "isenableautologin",
 * and reads a format version from "version". Each method fetches the preferences from the given
 * context, and writes use apply, so new values are visible at once and reach disk asynchronously.
 */
package com.obvator.mobilesdk.sdk.usercenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvator.mobilesdk.sdk.repoter.Repoter;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserCenterPersistent {
    /**
     * Returned by getDatVersion when no version has been stored.
     */
    private static final int YC_USER_CENTER_PERSISTENT_VERSION = 1;

    private static String YC_USER_CENTER_PERSISTENT_NAME = "yc.mobilesdk.usercenter";

    static int getDatVersion(Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences(YC_USER_CENTER_PERSISTENT_NAME, Context.MODE_PRIVATE);
        return sp.getInt("version", YC_USER_CENTER_PERSISTENT_VERSION);
    }

    /**
     * Never returns null: a missing key or an unparsable string both yield an empty list, and a
     * parse error is reported first.
     */
    static LinkedList<Account> loadAccounts(Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences(YC_USER_CENTER_PERSISTENT_NAME, Context.MODE_PRIVATE);
        String accountsJSONStr = sp.getString("accounts", null);
        if (accountsJSONStr == null) {
            return new LinkedList<Account>();
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(accountsJSONStr);
        } catch (JSONException e) {
            Repoter.ReportJSONException(96, 5632, accountsJSONStr, e);
            e.printStackTrace();
        }

        LinkedList<Account> accounts = new LinkedList<Account>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // Skips array entries that are not JSON objects.
                if (obj==null) {
                    continue;
                }
                String userID = obj.optString("uid", null);
                String token = obj.optString("token", null);
                String loginName = obj.optString("loginname", null);
                long activeDate = obj.optLong("activedate", 0);
                // Drops an entry missing any of uid, token or loginname; for example, an object
                // with only uid and token is skipped.
                if (userID!=null && token!= null && loginName!=null) {
                    // A missing or zero activedate becomes the load time.
                    if (activeDate==0) {
                        activeDate = System.currentTimeMillis();
                    }
                    Account acc = new Account(userID, token, loginName, activeDate);
                    accounts.add(acc);
                }
            }
        }
        return accounts;
    }

    /**
     * Replaces the whole stored array; a null or empty list writes "[]".
     */
    static void saveAccounts(Context appContext, List<Account> accounts) {
        SharedPreferences sp = appContext.getSharedPreferences(YC_USER_CENTER_PERSISTENT_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        try {
            if (accounts!=null) {
                for (Account acc : accounts) {
                    jsonArray.put(acc.getJSONObj());
                }
            }
            sp.edit().putString("accounts", jsonArray.toString()).apply();
        }
        catch (JSONException e) {
            Repoter.ReportJSONException(96, 5632, null, e);
            e.printStackTrace();
            return;
        }
    }

    static void saveIsEnableAutoLogin(Context appContext, boolean isEnable) {
        SharedPreferences sp = appContext.getSharedPreferences(YC_USER_CENTER_PERSISTENT_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean("isenableautologin", isEnable).apply();
    }

    /**
     * Defaults to false, so auto-login stays off until a login turns it on.
     */
    static boolean getIsEnableAutoLogin(Context appContext) {
        SharedPreferences sp = appContext.getSharedPreferences(YC_USER_CENTER_PERSISTENT_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean("isenableautologin", false);
    }
}
