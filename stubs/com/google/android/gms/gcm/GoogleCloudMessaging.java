/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served here,
 * and GCM itself is a Google service). Registration gives an id made from the sender id and the
 * app's package; message types are read from the intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].trim().length() == 0)
			throw new IOException("MISSING_SENDER");
		return "gcm-" + senderIds[0].trim() + "-" + context.getPackageName();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		if (type == null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			type = MESSAGE_TYPE_MESSAGE;
		return type;
	}
}
