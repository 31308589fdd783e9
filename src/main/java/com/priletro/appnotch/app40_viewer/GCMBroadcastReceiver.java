/*
 * Turns incoming Google Cloud Messaging messages into a status-bar notification. onReceive filters
 * for ordinary data messages, and handleMessage fills the ticker, title and text from the message
 * extras. Blank values fall back on the "message" extra or on the app name, and tapping the
 * notification opens PrepareDemoActivity.
 */
package com.priletro.appnotch.app40_viewer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import appnotch.sec.qqm9384.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = "WebShell-GCMBroadcastReceiver";
	
	/**
	 * A single fixed id means each new message replaces the notification already shown rather than
	 * adding another.
	 */
	static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		String messageType = gcm.getMessageType(intent);
		
		// Other message types, such as send errors or deleted-messages notices, are ignored.
		if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			handleMessage(ctx, intent);
	}
	
	private void handleMessage(Context ctx, Intent intent)
	{
		Bundle b = intent.getExtras();
		
		if(b == null)		
			Logger.e(LOGTAG, "GCM Message received but no extra data was available");
		else
		{			
			Logger.d(LOGTAG, "Received GCM Message");
			
			String message = b.getString("message");
			
			String ticker = b.getString("tickerText");
			String title = b.getString("contentTitle");
			String content = b.getString("contentText");
			
			//Convert nulls to empty strings so that the following if-checks don't throw NullPointerException
			if(message == null) message = "";
			
			if(ticker == null) ticker = "";
			if(title == null) title = "";
			if(content == null) content = "";
			
			//Fill in empty pieces			
			if(ticker.trim().length() == 0) ticker = message;					
			if(title.trim().length() == 0) title = ctx.getString(R.string.app_name);				
			if(content.trim().length() == 0) content = message;
			
			//Create Intent to be dispatched when the notification is clicked
			PendingIntent pendIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, PrepareDemoActivity.class), 0);
			
			//Create Notification to show on device
			NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
			
			// setAutoCancel removes the notification once it is tapped.
			builder
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(ticker)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentIntent(pendIntent)
				.setAutoCancel(true);
			
			//Post Notification
			NotificationManager mngr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mngr.notify(NOTIFICATION_ID, builder.build());
		}
	}				
	
}
