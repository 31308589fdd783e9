/*
 * Talks to a SOAP web service at the appCacheDataURL resource, mostly through ksoap2. Each public
 * call builds a request with the app id and the cached credentials, sends it as a .NET-style SOAP
 * 1.1 call and reads back one primitive string. GetAppInfo and GetAppLastUpdate answer with a JSON
 * object, and the results are stored in the settings SharedPreferences. GetAppData answers with a
 * JSON array that is passed entry by entry to a CacheHandler. Run as an AsyncTask with a Context,
 * it performs getAppLastUpdate off the main thread and returns the flags boxed. getRequest is a
 * separate path that writes the envelope by hand over HttpURLConnection and pulls the text of the
 * method's Result element out of the reply.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Execute with at least one Context; only the first one is used.
 */
public class WebService extends AsyncTask<Context, Void, Boolean[]>{
	
	private final static String LOGTAG = "WebService";
	
	/**
	 * Serves as the namespace of every request object and as the SOAPAction prefix, so the action
	 * for GetAppInfo becomes NAMESPACE + "GetAppInfo"; getRequest also matches reply elements
	 * against it.
	 */
	protected final static String NAMESPACE = "http://www.appnotch.com/";
	
	/** Time in milliseconds to wait while connecting to the webservice */
	public static final int CONNECT_TIMEOUT = 5000;
	/** Time in milliseconds to wait while trying to read the data from the webservice */
	public static final int READ_TIMEOUT = 10000;
	
	//Orientation getting and setting
	public static final int ORIENTATION_SETTING_ANY = 0;
	public static final int ORIENTATION_SETTING_LANDSCAPE = 1;
	public static final int ORIENTATION_SETTING_PORTRAIT = 2;
	
	@Override
	protected Boolean[] doInBackground(Context... ctx) {
	
		// getAppLastUpdate returns an empty array on failure or an empty reply, so res can have
		// length 0 and callers must check its length before reading res[0].
		boolean[] updateFlags = getAppLastUpdate(ctx[0]);
		Boolean[] res = new Boolean[updateFlags.length];
		for(int i=0;i<updateFlags.length;i++)
			res[i] = updateFlags[i];
		
		return res;
	}
	
	/**
	 * userid is only added when absent, so a caller that sets its own userid, as checkNativeApp
	 * does, keeps that value; pass is always appended.
	 */
	private static void addUserPass(SoapObject req, Context ctx) {
		if (!req.hasProperty("userid"))
			req.addProperty("userid", ctx.getString(R.string.cacheUser));
		req.addProperty("pass", ctx.getString(R.string.cachePass));
	}
	
	/**
	 * Defaults the SOAPAction to NAMESPACE + mName, the same form the ksoap2 calls use.
	 */
	private static String getRequest(Context ctx, String mName, Map<String, String> params) {
		return getRequest(ctx, mName, params, NAMESPACE + mName);
	}
	
	/**
	 * Returns the text inside the first <mName>Result element in NAMESPACE, "" when the reply has
	 * no such element, or null on a malformed URL, an I/O error or an XML parse error. Parameter
	 * keys and values are written into the XML as they are.
	 */
	private static String getRequest(Context ctx, String mName, Map<String, String> params, String action) {	
		URL url;
		HttpURLConnection con;
		
		try {
			url = new URL(ctx.getString(R.string.appCacheDataURL));
			con = (HttpURLConnection)url.openConnection();
		} catch (MalformedURLException e) {
			Logger.w(LOGTAG, "Malformed URL: " + ctx.getString(R.string.appCacheDataURL));
			return null;
		} catch (IOException e) {
			Logger.e(LOGTAG, "IOException in opening url connection to " + mName + " function.", e);
			return null;
		}
		
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		// Enabling output turns the request into a POST whose body is the envelope built below.
		con.setDoOutput(true);
		OutputStream out;	
		
		StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		msg.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		msg.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"");
		msg.append("http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		
		msg.append("<").append(mName).append(" xmlns=\"").append(NAMESPACE).append("\">");
		// The parameter elements appear in the Map's iteration order.
		for(String key : params.keySet()) {
			msg.append("<").append(key).append(">")
				.append(params.get(key))
				.append("</").append(key).append(">");
		}
		// The credentials are always appended here without checking params, so a "userid" key in
		// params gives the body two userid elements.
		msg.append("<userid>")
			.append(ctx.getString(R.string.cacheUser))
			.append("</userid><pass>")
			.append(ctx.getString(R.string.cachePass))
			.append("</pass>");
		msg.append("</").append(mName).append(">");
		
		msg.append("</soap:Body></soap:Envelope>");
		
		// The request headers must be set before getOutputStream, which opens the connection.
		con.addRequestProperty("SOAPAction", action);
		con.addRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.addRequestProperty("Content-Length", Integer.toString(msg.length()));
		
		String s;
		
		try {
			out = new BufferedOutputStream(con.getOutputStream());
			out.write(msg.toString().getBytes());
			out.flush();
			out.close();
			
			InputStreamReader in = new InputStreamReader(con.getInputStream());
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(in);
			int eventType = xpp.getEventType();
			
			StringBuilder resultText = new StringBuilder();
			
			// For example, mName "GetAppInfo" gives the element name "GetAppInfoResult".
			String tagName = mName + "Result";
			boolean accumulate = false;		
			
			// accumulate is true only from the Result start tag until the next tag. TEXT events in
			// that span are concatenated, so text that arrives in several chunks is still joined.
			// The method returns as soon as the matching end tag is seen.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getNamespace().equals(NAMESPACE) && xpp.getName().equals(tagName))
						accumulate = true;
					else
						accumulate = false;
				} else if (eventType == XmlPullParser.TEXT && accumulate) {
					resultText.append(xpp.getText());
				} else if (eventType == XmlPullParser.END_TAG) {
					if (xpp.getNamespace().equals(NAMESPACE) && xpp.getName().equals(tagName))
						return resultText.toString();
					else
						accumulate = false;
				}
				eventType = xpp.next();
			}
			// Only reached when no matching end tag was found, so the result is whatever was
			// collected, usually "".
			s= resultText.toString();
		} catch (IOException e) {
			Logger.w(LOGTAG,"IOException calling webservice: " + mName, e);
			s= null;
		} catch (XmlPullParserException e) {
			Logger.e(LOGTAG, "XML Parsing error from webservice: " + mName + " response", e);
			s = null;
		}
		return s;
	}
		
	/**
	 * Fetches GetAppInfo and copies its JSON fields into the settings prefs. A failed call or an
	 * empty reply leaves the prefs untouched. The JSON must contain all nine string fields plus
	 * Active and Orientation, or nothing is saved.
	 */
	public static void updateInfo(Context ctx) {
		SharedPreferences datafile = Utils.getSettingsPrefs(ctx);
		
		String data = null;
		try {
        	SoapObject request = new SoapObject(NAMESPACE, "GetAppInfo");
	        
        	// The id stored under "aid" takes precedence over the appID resource; every request in
        	// this class picks the app id this way except checkNativeApp, which is passed one.
        	String aid = datafile.getString("aid", ctx.getString(R.string.appID));
		    request.addProperty("aid", aid);
			addUserPass(request, ctx);	
			
			SoapSerializationEnvelope envelope = new
					SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
						
			envelope.setOutputSoapObject(request);
	
			String url=ctx.getString(R.string.appCacheDataURL);
			HttpTransportSE transport = new HttpTransportSE(url);
			transport.call(NAMESPACE+"GetAppInfo", envelope);	
			
			SoapPrimitive resultString = (SoapPrimitive)envelope.getResponse();
			data = resultString.toString();
		} catch (Exception ex) {
			Logger.e(LOGTAG, "Exception updating info: " + ex.getMessage(), ex);
		}
		if(data!=null && !data.equals("")) {
			try {
				// The cast throws ClassCastException when the reply is not a JSON object; the
				// catch below logs it and nothing is saved.
				JSONObject obj = (JSONObject)(new JSONTokener(data)).nextValue();
	    		
				// getString throws if a key is missing, and that happens before the editor exists,
				// so one missing field skips the whole save.
				String email = obj.getString("Email");
				String hosturl = obj.getString("Url");
				String shareContent = obj.getString("ShareContent");
				String shareSubject = obj.getString("ShareSubject");
				String splash = obj.getString("SplashImage");
				String splashBkg = obj.getString("SplashBgUrl");
				String indexPage = obj.getString("AndroidIndex");
				String loadingText = obj.getString("SplashLoadingText");
				String moreAppsUrl = obj.getString("MoreAppsUrl");
				
				// NativeNav is optional in the reply; without it the hasNativeNav resource value
				// is stored.
				boolean nativeNav = ctx.getResources().getBoolean(R.bool.hasNativeNav);
				boolean isActive = obj.getBoolean("Active");
				
				int orientation = obj.getInt("Orientation");
				
				if(obj.has("NativeNav"))
					nativeNav = obj.getBoolean("NativeNav");
					
				SharedPreferences.Editor editor = datafile.edit();

				// An empty string skips the put, so the value stored earlier under that key is
				// kept.
				if(email != null && !email.equals("")) {
					Logger.v(LOGTAG, "Setting email to: " + email);
					editor.putString("email", email);				
				}
				if(hosturl != null && !hosturl.equals("")) {
					Logger.v(LOGTAG, "Setting hosturl to: " + hosturl);
					editor.putString("hosturl", hosturl);
				}
				if(shareContent !=null && !shareContent.equals("")) {
					Logger.v(LOGTAG, "Setting shareContent to: " + shareContent);
					editor.putString("shareContent", shareContent);
				}
				if(shareSubject !=null && !shareSubject.equals("")) {
					Logger.v(LOGTAG, "Setting shareSubject to: " + shareSubject);
					// This commit already persists the puts made so far; the later fields are
					// written by the final commit.
					editor.putString("shareSubject", shareSubject).commit();
				}
				if(splash!=null && !splash.equals("")) {
					Logger.v(LOGTAG, "Setting splashImage to: " + splash);
					editor.putString("splashImage", splash);
				}
				if(splashBkg!=null && !splashBkg.equals("")) {
					Logger.v(LOGTAG, "Setting splashImageBkg to: " + splashBkg);
					editor.putString("splashImageBkg", splashBkg);
				}
				if(indexPage != null && !indexPage.equals("")) {
					Logger.v(LOGTAG, "Setting indexPage to: " + indexPage);
					editor.putString("indexPage", indexPage);
				}
				if(loadingText != null && !loadingText.equals("")) {
					Logger.v(LOGTAG, "Setting loadingText to: " + loadingText);
					editor.putString("loadingText", loadingText);
				}
				if(moreAppsUrl != null && !moreAppsUrl.equals("")) {
					Logger.v(LOGTAG, "Setting moreAppsUrl to: " + moreAppsUrl);
					editor.putString("moreAppsUrl", moreAppsUrl);
				}
				
				Logger.v(LOGTAG, "Setting nativeNav to " + (nativeNav ? "true" : "false"));
				Logger.v(LOGTAG, "Setting active to " + (isActive ? "true" : "false"));
				Logger.v(LOGTAG, "Setting Orientation Value to: " + Integer.toString(orientation));
				
				//Woot time to save
				editor.putBoolean("nativeNav", nativeNav)
				.putBoolean("active", isActive)
				.putInt("orientation", orientation)
				.commit();
				
			}
			catch(Exception ex){
				Logger.e(LOGTAG, "Exception parsing GetAppInfo: " + data);
				Logger.e(LOGTAG, "Error: " + ex.getMessage(), ex);
			}
		}
		else{	
		   	Logger.e(LOGTAG, "GetAppInfo returned an empty or null string, aborting update of info");
		}
	}
	
	/** Determine if the content or information has updated on the server by calling a
	 * webservice and parsing the JSON response
	 * 
	 * Sets 'newUpdate' and 'newUpdateInfo' in the shared preferences with new values if new
	 * content has been detected
	 * 
	 * @param context
	 * @return [0] true if the content has updated, [1] true if the information has updated;
	 * 		an empty array on error or an empty response
	 */
	public static boolean[] getAppLastUpdate(Context context) {
		String aid;
		
		// The baseline timestamps and the newUpdate/newUpdateInfo results all live in the settings
		// prefs.
		SharedPreferences data = Utils.getSettingsPrefs(context);
		
		
		aid = data.getString("aid", context.getString(R.string.appID));
		String jsonResult;
		
		try {
        	SoapObject request = new SoapObject(NAMESPACE, "GetAppLastUpdate");
        	
	        request.addProperty("aid", aid);
			addUserPass(request, context);          
			
			SoapSerializationEnvelope envelope = new
					SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
	
			String url=context.getString(R.string.appCacheDataURL);
			HttpTransportSE transport = new HttpTransportSE(url);
			transport.call(NAMESPACE+"GetAppLastUpdate", envelope);
			
			SoapPrimitive resultString = (SoapPrimitive)envelope.getResponse();
			jsonResult = resultString.toString();
		} catch (Exception ex) {
			Logger.e(LOGTAG, "Exception getting last update: " + ex.getMessage(), ex);
			return new boolean[0];
		}
		
		boolean[] result;
		if(jsonResult!=null && !jsonResult.equals("")) {
			// Both flags start false, so a failure after this point, including a parse error,
			// returns [false, false] rather than an empty array.
			result = new boolean[2];
			result[0] = false;
			result[1] = false;
			try {
				JSONObject obj = (JSONObject)(new JSONTokener(jsonResult)).nextValue();
	    		
				String lastUpdate = obj.getString("ContentUpdateDate");
				String lastInfoUpdate = obj.getString("InfoUpdateDate");
				// These resources supply the baseline only when the prefs hold no lastUpdate or
				// lastInfoUpdate. A non-numeric resource throws, and the catch turns that into
				// [false, false].
				long assetTimestamp = Long.parseLong(context.getString(R.string.assetTimestamp));
				long infoTimestamp = Long.parseLong(context.getString(R.string.infoTimestamp));
				long prevUpdate = data.getLong("lastUpdate", assetTimestamp);
				long prevInfo = data.getLong("lastInfoUpdate", infoTimestamp);
								
				if (lastUpdate!= null && !lastUpdate.equals("")) {
					// For example, "/Date(2000)/" parses to 2000; with prevUpdate 1000 the flag is
					// set and newUpdate becomes 2000. An unrecognized format yields -1, which
					// fails the > 0 test.
					long lUpdate  = parseDate(lastUpdate);
					Logger.v(LOGTAG, "Data: " + Long.toString(lUpdate) + " prev: " + Long.toString(prevUpdate));
					if ( lUpdate > 0 && lUpdate > prevUpdate) {
						result[0] = true;
						// Only newUpdate is written here, not the lastUpdate baseline, so later
						// calls keep reporting true until something else moves lastUpdate forward.
						data.edit().putLong("newUpdate", lUpdate).commit();		 	
					}
				}
				if (lastInfoUpdate!= null && !lastInfoUpdate.equals("")) {
					long lInfoUpdate = parseDate(lastInfoUpdate);
					Logger.v(LOGTAG, "Info: " + Long.toString(lInfoUpdate) + " prev: " + Long.toString(prevInfo));
					if (lInfoUpdate > 0 && lInfoUpdate > prevInfo) {
						result[1] = true;
						// Same rule as the content date, but compared with the info baseline and
						// stored under newUpdateInfo.
						data.edit().putLong("newUpdateInfo", lInfoUpdate).commit();
					}
				}
			} catch(Exception ex){
					Logger.e(LOGTAG, "Error parsing JSON result: " + ex.getMessage(), ex);					
			} 
		}
		else{	
		   	Logger.w(LOGTAG, "GetAppLastUpdate-> JSONresult is null, aborting update of logs");
		   	result = new boolean[0];
		}
		
		return result;
	}
	
	/** Parses the MS format for JSON time
	 * 
	 * 12 o'clock Jan 1st, 1970 = 0L
	 * 
	 * @param date a date in the form /Date(millis)/
	 * @return the UNIX timestamp from the MS format for JSON, or -1 if the format is not recognized
	 */
	protected static long parseDate(String date) {
		// "/Date(" is six characters and ")/" is two, so "/Date(1234)/" (length 12) gives
		// substring(6, 10) = "1234". A value such as "/Date(1234+0100)/" passes both checks but
		// makes parseLong throw NumberFormatException instead of returning -1.
		long l = -1L;
		if (date.startsWith("/Date(")) {
			if (date.endsWith(")/"))
				l = Long.parseLong(date.substring(6,date.length()-2));
			else
				Logger.w(LOGTAG, date + " does not end with )\\/");
		} else {
			Logger.w(LOGTAG, date + " does not start with \\/Date(");
		}
		return l;
	}
	
	/** Called to update the local database of remote logs
	 * 
	 * 
	 * @param context
	 * @param cacheHandler
	 */
	public static void retrieveLog(Context context, CacheHandler cacheHandler) {
		// Requests GetAppData with did "0" and mode 2 and expects a JSON array of objects, each
		// holding Url, CreateDate and UrlLocation.
		String aid;
	
		String jsonResult;
		
		try {
        	SoapObject request = new SoapObject(NAMESPACE, "GetAppData");
	        
			SharedPreferences data = Utils.getSettingsPrefs(context);
	        aid = data.getString("aid", context.getString(R.string.appID));
	        request.addProperty("aid", aid);
			request.addProperty("did", "0");
			// mode is added as an int, so ksoap2 serializes it as an integer, while did is sent as
			// a string.
			request.addProperty("mode", 2);

	        addUserPass(request, context);
	
			SoapSerializationEnvelope envelope = new
					SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
	
			String url=context.getString(R.string.appCacheDataURL);
			
			HttpTransportSE transport = new HttpTransportSE(url);
			transport.call(NAMESPACE+"GetAppData", envelope);
			
			SoapPrimitive resultString = (SoapPrimitive)envelope.getResponse();
			jsonResult = resultString.toString();
		} catch (Exception ex) {
			// A network or SOAP failure returns silently; only an empty reply shows the Toast
			// below.
			Logger.e(LOGTAG, "Exception in retrieveLog: " + ex.getMessage());
			return;
		}
		
		if (jsonResult!=null && !jsonResult.equals("")) {
			try {
				// The cast throws ClassCastException when the reply is not an array, and the catch
				// below handles it.
				JSONArray list = (JSONArray)(new JSONTokener(jsonResult)).nextValue();
	    		int l = list.length();
	    		
	    		for (int i = 0; i < l; i++) {
	    			JSONObject obj = list.getJSONObject(i);
	    			
	    			String url = obj.getString("Url"),
	    					date = obj.getString("CreateDate"),
	    					local = "/" + obj.getString("UrlLocation");
	    			
	    			cacheHandler.setRemoteLog(url, date, local);
					    			
	    		}
			} catch(Exception ex) {
				Logger.e(LOGTAG, "Aborting remote log retrieval");
				
				// Entries may already have been passed to setRemoteLog before the failing one;
				// clearRemoteLogs is called after any parse failure.
				cacheHandler.clearRemoteLogs();
				
				Logger.e(LOGTAG,"retriveLog - Error parsing JSON result: " + ex.getMessage(), ex);
			}
		}
		else {
		   	Logger.w(LOGTAG, "GetAppData-> JSONresult is null, aborting update of logs");
		   	// Toast.makeText requires the calling thread to have a Looper.
		   	Toast.makeText(context, context.getString(R.string.errorUpdating), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Sends a feedback message and returns true only if the reply text is "true" in any letter
	 * case; any exception, including a network failure, gives false.
	 */
	public static boolean processFeedBack(Context ctx, String cusEmail, String cusName, String subject, String comments) {
		String s;
		try {
			SharedPreferences data = Utils.getSettingsPrefs(ctx);
			
			String aid = data.getString("aid", ctx.getString(R.string.appID));
			
			SoapObject request = new SoapObject(NAMESPACE, "ProcessFeedBack");
			
		// The owner address comes from the "email" pref that updateInfo writes, or from the
		// emailTo resource before that pref exists.
		request.addProperty("sAppOwnerEmail",data.getString("email", ctx.getString(R.string.emailTo)));
		request.addProperty("sCustomerEmail", cusEmail);
		request.addProperty("sCustomerName",cusName);
		request.addProperty("sSubject", subject);
		request.addProperty("sComments", comments);
		request.addProperty("sAppid", aid);
		request.addProperty("sAppname", ctx.getString(R.string.app_name));
		request.addProperty("sDevice", "Android");
		addUserPass(request,ctx);
		
		String url=ctx.getString(R.string.appCacheDataURL);
		
		SoapSerializationEnvelope envelope = new
				SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
		androidHttpTransport.call(NAMESPACE + "ProcessFeedBack", envelope);
		
		SoapPrimitive res = (SoapPrimitive)envelope.getResponse();
		s = res.toString();
		}catch (Exception e) {
			Logger.e(LOGTAG, "Exception in process feed back: " + e.getMessage());
			return false;
		}
		
		// Boolean.parseBoolean returns true only for "true", ignoring case; any other reply, such
		// as "1", gives false.
		return Boolean.parseBoolean(s);
		
	}
	
	/** Sends the error log to the webservice
	 * 
	 */
	public static boolean sendErrorLog(Context ctx, String msg, String misc) {
		// Works like processFeedBack: any exception gives false, otherwise the reply must read
		// "true" to return true.
		String s;
		try {			
			
			SharedPreferences data = Utils.getSettingsPrefs(ctx);
			
			
			String aid=data.getString("aid", ctx.getString(R.string.appID));
			
			SoapObject request = new SoapObject(NAMESPACE, "SendErrorLog");
			request.addProperty("sAppId",aid);
			request.addProperty("sAppName",ctx.getString(R.string.app_name));
			// The serializer escapes the text itself, so msg and misc are sent unchanged.
			request.addProperty("sMessage",msg);
			request.addProperty("sMisc",misc);
			request.addProperty("sDevice", "Android");
			addUserPass(request,ctx);
			
			String url=ctx.getString(R.string.appCacheDataURL);
			
			SoapSerializationEnvelope envelope = new
					SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
			androidHttpTransport.call(NAMESPACE + "SendErrorLog", envelope);
			
			SoapPrimitive res = (SoapPrimitive)envelope.getResponse();
			
			s = res.toString();
		} catch (Exception e) {
			Logger.w(LOGTAG, "Exception sending error log: " + e.getMessage());
			return false;
		}
		return Boolean.parseBoolean(s);
		
	}
	
	
	/** Calls the CheckNativeApp webservice for the given app and user
	 * 
	 * @param appID
	 * @param email
	 * @return the two flags of the comma separated response,
	 * 		   null if error
	 */
	public static Boolean[] checkNativeApp(Context context, String appID, String email) {
		// A null email throws NullPointerException at trim; the catch below turns that into a null
		// result, the same as a failed call.
		String result;
		try {
			SoapObject request = new SoapObject(NAMESPACE,"CheckNativeApp");
			request.addProperty("sAppId", appID);
			// Because userid is set here first, addUserPass keeps the trimmed email and only
			// appends pass.
			request.addProperty("userid", email.trim());
			addUserPass(request,context);
			String url=context.getString(R.string.appCacheDataURL);
			
			SoapSerializationEnvelope envelope = new
					SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
			androidHttpTransport.call(NAMESPACE + "CheckNativeApp", envelope);
			
			SoapPrimitive res = (SoapPrimitive)envelope.getResponse();
			result = res.toString();
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception in check native app: " + e.getMessage());
			return null;
		}
		// split drops trailing empty strings, so "true," yields one element and a null result.
		// "True, false" yields [true, false], since each part is trimmed and compared ignoring
		// case.
		String[] results = result.split(",");
		
		Boolean[] bs;
		
		if(results.length != 2) {
			Logger.e(LOGTAG, "Unrecognized CheckNativeApp response: " + result);
			bs = null;
		}
		else {
			bs = new Boolean[2];
			bs[0] = results[0].trim().equalsIgnoreCase("true");
			bs[1] = results[1].trim().equalsIgnoreCase("true");
		}
		return bs;
	}
	
}
