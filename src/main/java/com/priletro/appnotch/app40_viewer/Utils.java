package com.priletro.appnotch.app40_viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public final class Utils {
	public final static String SETTINGS_DATAFILE = "app_settings";
	private final static String LOGTAG = "Utils";
	
	// Creates the compat object matching the device's API level
	public static CompatBase getCompat() {
		CompatBase compat;
		// The API levels map as follows: below 9 uses CompatBase, 9–10 uses v9, 11–13 uses v11,
		// and 14 and above use v14.
		if(Build.VERSION.SDK_INT < 9) {
			Log.d(LOGTAG, "getCompat: Using CompatBase (v8)");
			compat = new CompatBase();
		} else if(Build.VERSION.SDK_INT < 11) { // Compatible with android  2.3.*
			Log.d(LOGTAG, "getCompat: Using Compat v9");
			compat = new Compat_v9();
		} else if(Build.VERSION.SDK_INT < 14) { // Compatible with android 3.*
			Log.d(LOGTAG, "getCompat: Using Compat v11");
			compat = new Compat_v11();
		} else {
			Log.d(LOGTAG, "getCompat: Using Compat v14");
			compat = new Compat_v14();
		}
		return compat;
	}
	
    /**
     * Returns 32 lowercase hex chars, or "" if MD5 is unavailable. getBytes() uses the default
     * charset, so non-ASCII input can hash differently across charsets.
     */
    public static String MD5(String s){
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", messageDigest[i]));
            
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * The Android parser is tried first. Only a 4-char "#RGB" failure is expanded, for example
     * "#F0a" becomes "#ff00aa". Any other failure is rethrown.
     */
    public static int parseColor(String color) {
    	int res;
    	try {
    		res = Color.parseColor(color);
    	} catch (IllegalArgumentException e) {
    		if(color.startsWith("#") && color.length() == 4){
    			// Input is #XXX where each character is a hexadecimal number
    			// Must convert to a string of form #RRGGBB so that the android code
    			// can parse it.
    			String newColor = "";
    			for(char c : color.toLowerCase(Locale.US).toCharArray())
    				if(c == '#')
    					newColor = "#";
    				else if(Character.isDigit(c) || ((c >= 'a') && (c <= 'f')) ){
    					// The empty string forces string concatenation. Otherwise c + c would add
    					// the char codes as ints.
    					newColor+= c + "" + c;
    				} else
    					throw new IllegalArgumentException("Invalid color string was specified"
    							+ " could not convert to a #RRGGBB string as there were characters outside the range");
    			
    			res = Color.parseColor(newColor);
    		} else // Cannot handle it, throw exception
    			throw e;
    	}
    	return res;
    }
    
	/**
	 * Converts an array of {@link Integer} to an array of ints
	 */
	public static int[] toBaseIntArray(Integer[] intArray) {
	    int[] result = new int[intArray.length];
	    for (int i = 0; i < intArray.length; i++) {
	        // A null element throws NullPointerException on unboxing.
	        result[i] = intArray[i].intValue();
	    }
	    return result;
	}
	
	/**
	 * Converts an array of {@link Boolean} to an array of boolean
	 */
	public static boolean[] toBaseBooleanArray(Boolean[] boolArray) {
		boolean[] result = new boolean[boolArray.length];
	    for (int i = 0; i < boolArray.length; i++) {
	        result[i] = boolArray[i];
	    }
	    return result;
	}
	
	/**
	 * Copies a file into a different location
	 * @param sourceFile
	 * @param destFile
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    // A missing source returns without error and leaves the destination untouched. An existing
	    // destination is truncated and overwritten.
	    if(!sourceFile.exists())
	        return;
	    if(!destFile.exists())
	        destFile.createNewFile();
	    FileChannel source = null;
	    FileChannel destination = null;
	    FileInputStream inStream = null;
	    FileOutputStream outStream = null;
	    try {
	        inStream = new FileInputStream(sourceFile);
	        outStream = new FileOutputStream(destFile);
	        source = inStream.getChannel();
	        destination = outStream.getChannel();
	        if (destination != null && source != null)
	            destination.transferFrom(source, 0, source.size());
	    } finally {
	        if(source != null)
	            source.close();
	        if(destination != null)
	            destination.close();
	        if(inStream != null)
	            inStream.close();
	        if(outStream != null)
	            outStream.close();
	    }
	}
	
	/**
	 * Gets the shared preferences file
	 * @param ctx
	 * @return
	 */
	public static SharedPreferences getSettingsPrefs(Context ctx) {
		return ctx.getSharedPreferences(SETTINGS_DATAFILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets the app version (versionCode) as specified in the manifest
	 * @param ctx
	 * @return The app version
	 */
	public static int appVersion(Context ctx) {
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    	return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(LOGTAG, "getPackageInfo could not find current package name...", e);
			// The app's own package is expected to be found, so this is turned into an unchecked
			// exception.
			throw new RuntimeException("Could not get package name: " + e);
		}

	}
	
	/**
	 * Displays a list of strings in the form str1[sep]str2[sep]...[sep]strn
	 * @param delim String to place in between each element
	 * @param strList List of strings to join
	 * @return One single string
	 */
	public static String joinList(String delim, List<String> strList) {
		String res;
		int lSize = strList.size();
		// An empty list gives "" and one element gives no delimiter. For example, "," with [a, b,
		// c] gives "a,b,c".
		if(lSize == 0)
			res = "";
		else {
			res = strList.get(0);
			for(String i : strList.subList(1, lSize)) {
				res += delim + i;
			}
		}
		return res;
	}
	
	/**
	 * Loads the given file using an appropiate application on the device.  If an application
	 * cannot be found that can use the file type given an error will be displayed to the user.
	 * @param act activity that is calling this information
	 * @param info File extension information to tell if action should be performed
	 * @param f File to load
	 * @return True had the action been taken
	 */
	public static boolean loadFileInExternalApp(Activity act, FileExtensions.ExtInfo info, File f) {
		String state;
		File cacheLoc;
		boolean result = false;
		// A missing file returns false without any message to the user.
		if(f.exists()) {
			state = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(state)) {
				Toast.makeText(act, "Cannot access External storage, make sure your card"
						+ " is mounted", Toast.LENGTH_LONG).show();
			} else {
				cacheLoc = new File(act.getExternalCacheDir(), f.getName());
				// Copies only when there is no cached copy or it is not newer than the source;
				// equal timestamps still copy. The intent then gets a file URI in the external
				// cache, not the original path.
				if(!cacheLoc.exists() || (cacheLoc.lastModified() <= f.lastModified()))
					try {
						Utils.copyFile(f, cacheLoc);
					} catch (IOException e) {
						Logger.e(LOGTAG, "IOException copying file: " + f.getName());
						// A failed copy returns false without showing a toast.
						return result;
					}
					
				try {
					Intent intent = info.makeViewIntent(Uri.fromFile(cacheLoc));
					 act.startActivity(intent);
					 result = true;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(act, act.getString(R.string.NoAppForAction) + " "
							+ info.typeName, Toast.LENGTH_LONG).show();
				}

			}
		}
		
		return result;
	}
}
