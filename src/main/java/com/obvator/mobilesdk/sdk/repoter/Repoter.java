/*
 * Static reporting hooks that callers invoke with a numeric code or module and submodule pair,
 * plus the failing exception, when JSON parsing, HTTP calls or argument checks fail.
 */
package com.obvator.mobilesdk.sdk.repoter;

import org.json.JSONException;

public class Repoter {
    public Repoter(){}
    public static void RepoterError(int code, String errorMsg, Exception e) {
    }

    public  static void ReportJSONException(int module, int submodule, String json, JSONException e){
    }

    public static void ReportHttpFaild(int module, int submodule, Exception e){
    }

    public static void ReportHttpResponseIncorrect(int module, int submodule, int code) {}
}
