/*
 * Runs the base update from WebShellActivity and shows the updating text before it starts. Whether
 * or not the update succeeds, it then points the activity's start url at the cached index page,
 * resets the splash, clears the web view history and loads that page. A failed update also shows a
 * toast. Cancelling hides the splash.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

import java.io.File;

public class UpdateTask extends BaseUpdateTask {
	private static final String LOGTAG = "UpdateTask";

	public UpdateTask(WebShellActivity ctx, CacheHandler cache, boolean force) {
		super(ctx, cache, force);
	}
	
	@Override
	protected void onPreExecute(){
		((TextView)((WebShellActivity)context).findViewById(R.id.txtProgress)).setText(R.string.updating);
	}
	
	@Override
	protected void onPostExecute(Boolean result){		
		// Set start url to new version of page so that we don't go to back to our disconnected one later
		SharedPreferences data = Utils.getSettingsPrefs(context);
		// The page name comes from the "indexPage" setting, with the start resource as fallback.
		// It is resolved in the private "cache" directory and turned into a file URI.
		String start = data.getString("indexPage", context.getString(R.string.appStartResource));
		File f = new File(context.getDir("cache", Context.MODE_PRIVATE), start);
		WebShellActivity activity = (WebShellActivity) context;
		activity.startUrl = f.toURI().toString();
		activity.setupSplash();
		activity.webview.clearHistory();
		activity.loadUrl(activity.startUrl);
			
		if(!result)	// Show error if need be
			Toast.makeText(context, R.string.errorUpdating, Toast.LENGTH_LONG).show();
		
		// Runs last, after the new page load has started and any toast is shown.
		cleanUp();
	}

	@Override
	protected void onCancelled() {
		((WebShellActivity) context).showSplash(false);
		super.onCancelled();
	}
	
}
