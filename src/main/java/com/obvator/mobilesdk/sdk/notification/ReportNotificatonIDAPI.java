/*
 * Sends one GET request that registers a push notification ID with a fixed endpoint, then hands
 * the parsed reply to an optional listener. The constructor stores the query values, and
 * setListener must be called before execute for the callback to fire. doInBackground builds the
 * URL-encoded query and reads the body, and onPostExecute parses it as JSON. Any failure, from a
 * non-200 status to an unparsable body, reaches the listener as ok -1 with null message and tags.
 */
package com.obvator.mobilesdk.sdk.notification;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReportNotificatonIDAPI extends AsyncTask<String, String, String> {

	IReportNotificationListener _listener;
	
	private static final String YC_REPORT_NOTIFICATION_ID_API_URL = "https://push.gamestudio.example/member.ashx";
	private String _userID;
	private String _sessionID;
	private String _server;
	private String _notificationID;
	private String _vendor;
	private String _packageName;
	private String _tags;
	
	public ReportNotificatonIDAPI(String userID, String sessionID, String packageName, String notificationId, String vendor, String tags, String server) {
		_userID = userID;
		_sessionID = sessionID;
		_server = server;
		_tags = tags;
		_notificationID = notificationId;
		_vendor = vendor;
		_packageName = packageName;
	}
	
	public void setListener(IReportNotificationListener listener) {
		this._listener = listener;
	}

	// URL-encodes a query value; null stays the literal "null" as String.format would print it
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		String remoteResponseText = null;
		
		InputStream isr = null;
		InputStreamReader isw = null;
		BufferedReader br = null;
		HttpURLConnection conn = null;
		StringBuffer strbuf = new StringBuffer();
		try {
			// The os parameter is always 2; every other value passes through encode, so a null
			// field appears as the text null in the query.
			URL url = new URL(String.format("%s?q=pbid&uid=%s&sid=%s&cid=%s&os=%s&pg=%s&pushtype=%s&tag=%s&server=%s", ReportNotificatonIDAPI.YC_REPORT_NOTIFICATION_ID_API_URL, encode(_userID), encode(_sessionID), encode(_notificationID), "2", encode(this._packageName), encode(_vendor), encode(_tags), encode(_server)));
			Log.d("MobileSDK", "Notify RegRequet URL:" + ReportNotificatonIDAPI.YC_REPORT_NOTIFICATION_ID_API_URL);
			conn = (HttpURLConnection) url.openConnection();
			// Any status other than 200 skips reading, so the task returns null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        		isr = conn.getInputStream();
        		isw = new InputStreamReader(isr);
        		
        		br = new BufferedReader(isw);
        		
        		String lin;
        		// readLine drops line breaks, so a multi-line body is joined into one string with
        		// no separators.
        		while((lin = br.readLine()) != null) {
        			strbuf.append(lin);
        		}
        		remoteResponseText = strbuf.toString();
			}
        	
            
		} catch (Exception exText) {
			Log.e("MobileSDK", "Notify RegRequet failed", exText);
		}
		finally {
			// Readers left null when the body was not read throw on close, and the empty catches
			// absorb that.
			try{br.close();}catch(Exception exText){}
			try{isw.close();}catch(Exception exText){}
			try{isr.close();}catch(Exception exText){}

			if(conn != null)
        		conn.disconnect();
		}
		
		return remoteResponseText;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		
		if(_listener != null) {
			try {
				// A reply that is not a JSON object, including the null result of a failed
				// request, ends in an exception caught below, giving ok -1. For a reply of
				// {"ok":1,"msg":"done"} the listener gets 1, "done" and null tags.
				JSONObject jo = (JSONObject)(new JSONTokener(result)).nextValue();
				// Missing or null keys fall back to -1 for ok and null for tags and msg.
				int ok = !jo.isNull("ok") ? jo.getInt("ok") : -1;
				String tags = !jo.isNull("tags") ? jo.getString("tags") : null;
				String msg = !jo.isNull("msg") ? jo.getString("msg") : null;
				
				if(_listener != null) {
					_listener.onResult(ok, msg, tags);
				}
			} catch (JSONException e) {
				if(_listener != null) {
					_listener.onResult(-1, null, null);
				}
			} catch(Exception ex) {
				if(_listener != null) {
					_listener.onResult(-1, null, null);
				}
			}
		}
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}
	
	
}
