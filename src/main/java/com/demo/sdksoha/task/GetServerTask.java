/*
 * Fetches the area list from the game server, turns the JSON into AreaObject and RolesObject
 * lists, and reports through the listener: onStartTask before the request, then onFail or
 * onSuccess. The URL comes from the execute arguments, since doInBackground is not overridden.
 */
package com.demo.sdksoha.task;

import com.demo.sdksoha.model.AreaObject;
import com.demo.sdksoha.model.RolesObject;
import com.obvator.mobilesdk.sdk.httphelper.AsyncHttpTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GETs the area list from the URL it is executed with and hands the areas with their roles to the
 * listener. The server answers {"data": [{"area_id", "area_name", "roles": [{"role_id",
 * "role_name", "role_level"}]}]}.
 */
public class GetServerTask extends AsyncHttpTask {
    private final OnTaskGetServerListener listener;

    public GetServerTask(OnTaskGetServerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStartTask();
    }

    @Override
    protected void onPostExecute(AsyncHttpTaskResult result) {
        if (result.responseData == null) {
            // With no body, the message is the recorded exception's text or, without one, "HTTP "
            // plus the status, e.g. "HTTP 500".
            listener.onFail(result.ex != null ? result.ex.toString() : "HTTP " + result.httpCode);
            return;
        }
        try {
            // Any missing key or wrong type throws, so a single bad role fails the whole list and
            // no partial result is delivered; an empty "data" array gives onSuccess an empty list.
            JSONArray data = new JSONObject(new String(result.responseData, "UTF-8")).getJSONArray("data");
            ArrayList<AreaObject> areas = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject area = data.getJSONObject(i);
                JSONArray roleList = area.getJSONArray("roles");
                ArrayList<RolesObject> roles = new ArrayList<>();
                for (int j = 0; j < roleList.length(); j++) {
                    JSONObject role = roleList.getJSONObject(j);
                    roles.add(new RolesObject(role.getInt("role_id"), role.getString("role_name"), role.getInt("role_level")));
                }
                areas.add(new AreaObject(area.getInt("area_id"), area.getString("area_name"), roles));
            }
            listener.onSuccess(areas);
        } catch (Exception e) {
            listener.onFail(e.toString());
        }
    }

    public interface OnTaskGetServerListener {
        void onStartTask();

        void onFail(String message);

        void onSuccess(ArrayList<AreaObject> area);
    }
}
