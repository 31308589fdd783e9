/*
 * Stand-in for the CloudBase SDK's CBHelper (CloudBase is a hosted push back end, not to be had
 * here). It keeps the app's credentials and answers a device subscription from its input alone.
 */
package com.cloudbase;

import android.content.Context;

public class CBHelper {
	private final String appCode;
	private String password = null;

	public CBHelper(String appCode, String appUniq, Context context) {
		this.appCode = appCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void notificationSubscribeDevice(String deviceKey, String channel, boolean ios, CBHelperResponder responder) {
		CBQueuedRequest req = new CBQueuedRequest();
		String error = null;
		if (password == null || password.length() == 0)
			error = "No password set for app " + appCode;
		else if (deviceKey == null || deviceKey.length() == 0)
			error = "No device key to subscribe";
		if (responder != null)
			responder.handleResponse(req, new CBHelperResponse(error == null, error));
	}
}
