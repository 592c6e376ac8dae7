/*
 * Entry point for reporting a push notification ID: it builds a report task from the caller's
 * values plus this app's package name, attaches the listener and starts the task in the
 * background.
 */
package com.obvator.mobilesdk.sdk.notification;

import android.content.Context;

public class RemoteNotification {
	
	private static Context _context;
	
	public static void reportNotificationID(Context context, String userID, String sessionID, String vendor, String notificationId, String server, String tags, IReportNotificationListener listener) {
		ReportNotificatonIDAPI api = new ReportNotificatonIDAPI(userID, sessionID, context.getPackageName(), notificationId, vendor, tags, server);
		api.setListener(listener);
		api.execute();
	}
}
