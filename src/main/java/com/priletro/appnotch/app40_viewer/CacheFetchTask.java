/*
 * Prepares the local file cache at startup and collects the web service's update flags.
 * onPreExecute starts a WebService task when a network is available. doInBackground builds a
 * CacheHandler over the private "cache" directory and copies the bundled assets under "res" into
 * it when the directory is empty or the copyFiles preference asks. It then loads file extensions
 * and blocks on the WebService task for two booleans. updateReady and infoUpdateReady are only
 * meaningful after doInBackground returns.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CacheFetchTask extends AsyncTask<Void, Float, CacheHandler> {

	private static final String LOGTAG = "CacheFetchTask";
	private boolean updateReady = false;
	private boolean infoUpdateReady = false;

	CacheHandler ch = null;
	WebShellActivity activity = null;
	WebService wsTask = null;
	AssetManager am = null;
	long assetCreatedDate, infoTimestamp;
	File root;
	
	public CacheFetchTask(WebShellActivity webShellActivity) {
		this.activity = webShellActivity;
		// Both timestamps come from string resources and must be plain numbers, or Long.parseLong
		// throws while the task is built.
		this.assetCreatedDate = Long.parseLong(activity.getString(R.string.assetTimestamp));
		this.infoTimestamp = Long.parseLong(activity.getString(R.string.infoTimestamp));
		activity.lastUpdateCheck = SystemClock.elapsedRealtime();
		
		root = activity.getDir("cache", Context.MODE_PRIVATE);

		
	}

	@Override
	protected void onPreExecute() {
		Logger.v(LOGTAG, "Starting CacheFetch Task");
		
		// This runs on the UI thread, so the WebService task is already started when
		// doInBackground later waits on it.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable()) {
			wsTask = new WebService();
			wsTask.execute(activity);
		}
	}

	@Override
	protected CacheHandler doInBackground(Void... params) {
		ch = new CacheHandler(root);
		SharedPreferences data = Utils.getSettingsPrefs(activity);
		
		// copyFiles defaults to true, so a fresh install copies assets even into a non-empty
		// directory; afterwards the flag is stored as false and both last-update keys take the
		// bundled timestamps.
		if (root.list().length == 0 || data.getBoolean("copyFiles", true)) {
			// if the cache directory is empty or we need to copy the Assets anyway
			// Populate the cache directory with Assets by recursively
			// reading their contents and dumping them to the cache dir
			Logger.i(LOGTAG, "Copying Asset files over");
			doDir("");
			ch.reparseLocal();
			data.edit().putLong("lastUpdate", assetCreatedDate).putLong("lastInfoUpdate", infoTimestamp).putBoolean("copyFiles", false).commit();
		}
		activity.loadFileExtensions(new File(ch.getRoot(), "fileext.xml"));

		// Fetch metadata from the webService
		try {
			if (wsTask != null) {
				// get blocks this background thread until the WebService task finishes; any
				// failure is logged and leaves both flags false.
				Boolean[] result = wsTask.get();
				if (result.length != 2) {
					Logger.w(LOGTAG, "Error retrieving webservice info");
				}
				else {
					updateReady = result[0];
					infoUpdateReady = result[1];
				}
			}
		}
		catch (Exception e) {
			Logger.e(LOGTAG, "Error on webservice task: " + e.getMessage(), e);
		}

		return ch;
	}

	public boolean updateReady() {
		return updateReady;
	}

	public boolean infoUpdateReady() {
		return infoUpdateReady;
	}

	private void doDir(String path) {
		if (am == null) {
			am = activity.getAssets();
		}
		String assetPath;
		try {
			if (path.equals("")) assetPath = "res";
			else assetPath = "res/" + path;
			// Listing is relative to the asset root: for example, path "css" lists "res/css" and
			// writes "site.css" to root/css/site.css, stamped with assetCreatedDate.
			for (String s : am.list(assetPath)) {
				try {
					File f = new File(path, s);
					if (f.isDirectory()) {
						doDir(f.getPath());
					}
					else {
						// AssetManager.open throws FileNotFoundException for a directory entry;
						// the catch below treats that as a subfolder and recurses into it.
						InputStream in = am.open(assetPath + "/" + s);
						ch.writeToFile(new File(ch.getRoot(), path + "/" + s), in, assetCreatedDate);
						in.close();
					}
				}
				catch (FileNotFoundException e) {
					if (path.equals("")) {
						doDir(s);
					}
					else {
						doDir(path + "/" + s);
					}
				}
				catch (IOException e) {
					Logger.e(LOGTAG, "Unknown IO Exception getting asset: " + s, e);
				}
			}
		}
		catch (IOException e) {
			Logger.e(LOGTAG, "IOException getting assets", e);
		}

	}

	@Override
	protected void onPostExecute(CacheHandler result) {
		release();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		release();
	}
	
	/**
	 * Called from both onPostExecute and onCancelled to drop the activity and AssetManager
	 * references.
	 */
	public void release() {
		activity = null;
		am = null;
	}
}
