/*
 * One saved login: user ID, token, login name and a last-active time in epoch milliseconds, none
 * of which change after construction. Both constructors stamp the current time unless given a
 * nonzero date. getJSONObj writes the four fields under the keys uid, token, activedate and
 * loginname, which UserCenterPersistent reads back.
 */
package com.obvator.mobilesdk.sdk.usercenter;

import org.json.JSONException;
import org.json.JSONObject;

class Account {
    private String _userID, _token, _loginName;
    private long _lastActiveDate;

    Account(String userID, String token, String loginName) {
        _userID = userID;
        _token = token;
        _loginName = loginName;
        _lastActiveDate = System.currentTimeMillis();
    }

    Account(String userID, String token, String loginName, long activeDate) {
        _userID = userID;
        _token = token;
        _loginName = loginName;
        // Zero means no date was stored, so the account counts as active now.
        if (0 == activeDate) {
            _lastActiveDate = System.currentTimeMillis();
        }
        else {
            _lastActiveDate = activeDate;
        }
    }

    String getUserID() {
        return _userID;
    }
    String getToken() {
        return _token;
    }
    String getLoginName() {
        return _loginName;
    }
    long getActiveDate() {
        return _lastActiveDate;
    }
    JSONObject getJSONObj() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", _userID);
        obj.put("token", _token);
        obj.put("activedate", _lastActiveDate);
        obj.put("loginname", _loginName);
        return obj;
    }
}
