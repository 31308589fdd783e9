/*
 * Shows the settings screen. Two toggles are loaded from the settings preferences in onStart and
 * written back in onPause, and the screen also shows the version name and a title. The button
 * handlers open web pages, a share chooser, the feedback screen or an email carrying the log file.
 * The handlers that go online first check for a network and show a toast when there is none; share
 * and crash report make no such check. The result code tells the calling activity whether a forced
 * update was asked for.
 */
package com.priletro.appnotch.app40_viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SettingsActivity extends Activity {
	private static final String LOGTAG = "Settings Activity";
	
	public static final int RESULT_NONE = 0; // Notifies the returning activity that nothing was changed
	public static final int RESULT_FORCE_UPDATE = 1; // Notifies the activity that it was to have a force update performed on it.
	public static final int RESULT_ONLINE = 3;
	
	/**
	 * Loaded in onStart; onPause and the link handlers read it, so they rely on onStart having run
	 * first.
	 */
	SharedPreferences data = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
	}
	
	/**
	 * Returns true if a network is available
	 * @return
	 */
	private boolean netAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no connection at all the active network is null, which gives false.
		return netInfo != null && netInfo.isAvailable();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		data = Utils.getSettingsPrefs(this);
		
		ToggleButton t = (ToggleButton) findViewById(R.id.tglUpdateStart);
		// When nothing is stored yet, updateStart defaults to off and allowZoom to on.
		t.setChecked(data.getBoolean("updateStart", false));
		
		t = (ToggleButton) findViewById(R.id.tglAllowZoom);
		t.setChecked(data.getBoolean("allowZoom", true));
		
		TextView tv = (TextView) findViewById(R.id.txtVersionNumber);
		String version = null;
		// Any failure while reading the version name is caught, and the error text is shown in its
		// place.
		try {
			version = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "Error retrieving version number";
			Logger.e(LOGTAG, "Error retrieving version number: " + e.getMessage());
		}  
		tv.setText(version);
		
		tv = (TextView) findViewById(R.id.txtTitle);
		tv.setText(getString(R.string.app_name) + " " + getString(R.string.settings));
		
		// Reset on every start, so leaving with back reports RESULT_NONE unless forceUpdateClick
		// sets another code before finishing.
		setResult(RESULT_NONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Save the current settings
		ToggleButton update = (ToggleButton) findViewById(R.id.tglUpdateStart);
		ToggleButton zoom = (ToggleButton) findViewById(R.id.tglAllowZoom);
		// Saving in onPause keeps the toggles whenever the screen is left, including the finish in
		// forceUpdateClick.
		data.edit()
			.putBoolean("updateStart", update.isChecked())
			.putBoolean("allowZoom", zoom.isChecked())
			.commit();
	}
	
	public void aboutUsClick(View v) {
		if(netAvailable()) {
			// A stored "aboutUrl" overrides the built-in about address.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("aboutUrl", getString(R.string.aboutUsUrl))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	public void forceUpdateClick(View v) {
		if(netAvailable()) {
			// Only the result code is set here; the calling activity must do the update itself.
			setResult(RESULT_FORCE_UPDATE);
			finish();
		} else {
			showNoNetwork();
		}
	}
	
	public void sendCrashReport(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.emailLogTo)});
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// The logger is flushed before getLogContents reads its file.
		Logger.flush();
		i.putExtra(Intent.EXTRA_TEXT, getLogContents());
		i.setType("text/plain");
		
		startActivity(i);
	}
	
	public void shareClick(View v) {
		SharedPreferences data = Utils.getSettingsPrefs(this);
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    // Subject and text come from the stored share settings, falling back to the app name and
	    // the built-in share text.
	    intent.putExtra(Intent.EXTRA_SUBJECT, data.getString("shareSubject", getString(R.string.app_name)));
	    intent.putExtra(Intent.EXTRA_TEXT, data.getString("shareContent",
	    		getString(R.string.shareContent)));
	    startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}
	
	public void feedbackClick(View v) {
		if(netAvailable()) {
			Intent i = new Intent(this, FeedbackActivity.class);
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}

	public void onlineClick(View v) {
		if(netAvailable()) {
			// A stored "hosturl" takes priority over the built-in app host.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("hosturl", getString(R.string.appHost))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	public void moreAppsClick(View v) {
		if(netAvailable()) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("moreAppsUrl", getString(R.string.moreAppsUrl))));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	/**
	 * Opens the logo link in the default web browser
	 * @param v
	 */
	public void logoClick(View v) {
		if(netAvailable()) {
			// Unlike the other links, this address always comes from the string resource and never
			// from settings.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.logoClickURL)));
			startActivity(i);
		} else {
			showNoNetwork();
		}
	}
	
	private void showNoNetwork() {
		Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads the whole log file in chunks of up to 10240 chars. For example, a 25000-char file
	 * takes reads of 10240, 10240 and 4520; the next read returns -1 and the loop ends. On error
	 * the message is appended to whatever text was already read.
	 */
	private String getLogContents() {
		String res = "";
		File f = Logger.getFile();
		char[] buf = new char[10240]; // 10 KB
		int n;
		FileReader reader = null;
		
		try { 
			reader = new FileReader(f);
			n = reader.read(buf);
			while(n > 0) {
				res += String.valueOf(buf, 0, n);
				n = reader.read(buf);
			}
		} catch (Exception e) {
			res += "\nError getting log: " + e.getMessage() + "\n";
			Logger.e(LOGTAG, "Unexpected exception in getLogContents: " + e.getMessage(), e);
		}
		// The reader is null when opening the file failed, so it is closed only if it was created.
		if(reader != null)
			try {
				reader.close();
			} catch (IOException e) {
				Logger.e(LOGTAG, "Unexpected exception in closing file reader: " + e.getMessage(), e);
			}
		
		return res;
	}

}
