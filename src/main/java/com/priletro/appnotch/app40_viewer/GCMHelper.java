/*
 * Obtains a Google Cloud Messaging registration id and subscribes it with CloudBase.
 * registerBackground registers off the UI thread and stores the id through setRegistrationId only
 * after CloudBase confirms the subscription. getRegistrationId returns the stored id while the app
 * version matches and seven days have not passed, and an empty string otherwise. All state lives
 * in the private "gcm_prefs" preferences file.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import appnotch.sec.qqm9384.R;

import com.cloudbase.CBHelper;
import com.cloudbase.CBHelperResponder;
import com.cloudbase.CBHelperResponse;
import com.cloudbase.CBQueuedRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMHelper
{
	private static final String LOGTAG = "GCMHandler";
	
	public static final String GCM_REG_KEY = "GCM_RegisterId";
	
	public static final String LAST_GCM_REG_VER_KEY = "GCM_LastRegVer";
	public static final String LAST_GCM_REG_EXPIRE_KEY = "GCM_ExpiresTime";		
	
	protected static final String GCM_PREF_FILE = "gcm_prefs";
	
	/**
	 * This is 604,800,000 ms, which still fits in an int, so the int multiplication does not
	 * overflow before it is widened to long.
	 */
	public static long RegExpirationTimeMillis = 1000 * 60 * 60 * 24 * 7;		//7 days in millis
	
	public static String getRegistrationId(Context ctx)
	{
		SharedPreferences data = getGCMData(ctx);
		
		String regId = data.getString(GCM_REG_KEY, "");
		
		if(regId.length() > 0)
		{
			// A missing version reads as Integer.MIN_VALUE, and an id saved under another app
			// version is treated as absent.
			int regVersion = data.getInt(LAST_GCM_REG_VER_KEY, Integer.MIN_VALUE);
			int currVersion = Utils.appVersion(ctx);
			
			if(regVersion == currVersion)
			{
				//Verify that the registration period has not expired
				long expTime = data.getLong(LAST_GCM_REG_EXPIRE_KEY, Long.MAX_VALUE);
				
				if(System.currentTimeMillis() < expTime)
					return regId;
			}
		}
		
		return "";
	}
	
	public static boolean setRegistrationId(Context ctx, String regId)
	{
		int curVersion = Utils.appVersion(ctx);
		long regExpires = System.currentTimeMillis() + RegExpirationTimeMillis; 		
		
		Logger.i(LOGTAG, "Saving GCM Registration info");
		
		return getGCMData(ctx).edit()
			.putString(GCM_REG_KEY, regId)
			.putInt(LAST_GCM_REG_VER_KEY, curVersion)	
			.putLong(LAST_GCM_REG_EXPIRE_KEY, regExpires)
			.commit();					
	}
	
	public static void registerBackground(final Context ctx, final CBHelper cbhelper) 
	{	    	
    	//GCM registration blocks, so run it off the main UI thread
    	new AsyncTask<Void, Void, String>()
    	{
			@Override
			protected String doInBackground(Void... params)
			{
				String regId = null;
				
				try
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
					
					regId = gcm.register(ctx.getString(R.string.GCMSenderID));
				}
				catch (IOException e)
				{
					Logger.d(LOGTAG, "Exception registering with GCM", e);
				}
					
				return regId;
			}			
			
			@Override
			protected void onPostExecute(String result) 
			{
				// A failed registration, including one cut short by an IOException, leaves result
				// null, and then nothing is subscribed or stored.
				if(result != null)
				{
					// A final copy is needed so the anonymous responder below can capture the id.
					final String regId = result;
					
					if(cbhelper != null)
					{
			        	CBHelperResponder responder = new CBHelperResponder() 
			            {
							@Override
							public void handleResponse(CBQueuedRequest req, CBHelperResponse resp)
							{
								// Only a successful response saves the id; on failure nothing is
								// stored, so getRegistrationId keeps returning an empty string.
								if(resp == null)
									Logger.w(LOGTAG, "CBHelperResponder.handleResponse CBHelperResponse is NULL");
								else if(resp.isSuccess())
								{
									// Store the ID so that we don't need to register again until it changes
									setRegistrationId(ctx, regId);
									
									Logger.i(LOGTAG, "Registered device with CloudBase");
								}
								else {
									 	Logger.w(LOGTAG, "Unable to register PushNotifications with CloudBase: " + resp.getErrorMessage()); 									 		
								}								
							}      		
			            };            
				            
			            // Subscribes the new id under "all"; the responder runs when CloudBase
			            // answers.
			            cbhelper.notificationSubscribeDevice(result, "all", false, responder);				            
					}
				}
			}    		
    	}.execute();
    }	

	protected static SharedPreferences getGCMData(Context ctx)
	{
		return ctx.getSharedPreferences(GCM_PREF_FILE, Context.MODE_PRIVATE);
	}	
}
