/*
 * Callback for a notification-ID report, giving the server's ok code, message and tags.
 */
package com.obvator.mobilesdk.sdk.notification;

public interface IReportNotificationListener {
	public void onResult(int ok, String msg, String tags);
}
