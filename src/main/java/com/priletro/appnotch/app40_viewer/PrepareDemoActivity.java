/*
 * Shows a preparation screen and runs a LoadDemoTask each time the activity starts. When the task
 * succeeds it opens WebShellActivity, and when it fails it shows an error toast; in both cases
 * this activity then finishes. The task is built in onStart over the app's private "cache"
 * directory. In onStop it is cancelled if it is still running, and the "aid" setting is then
 * removed.
 */
package com.priletro.appnotch.app40_viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

/**
 * This activity is loaded every time the demo app is started up.  It runs a
 * forced update and only then starts the WebShellActivity.
 */
public class PrepareDemoActivity extends Activity{
	private static final String LOGTAG = "PrepareDemo";
	
	/**
	 * Set in onStart and cleared in onStop, so onStop only acts on the task started by the current
	 * start.
	 */
	LoadDemoTask loadTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepare_demo);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A new handler and task are built on every start, because an AsyncTask instance can be
		// executed only once.
		CacheHandler cache = new CacheHandler(getDir("cache", Context.MODE_PRIVATE));
		loadTask = new LoadDemoTask(cache);
		loadTask.execute(new Boolean[] { true, true } ); //force the update
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// If the user leaves while the task is still running, the task is cancelled, the "aid"
		// preference is removed and the activity closes instead of waiting for a result.
		if(loadTask != null) {
			if(loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				loadTask.cancel(true);
				loadTask = null;
				SharedPreferences data = Utils.getSettingsPrefs(this);
				data.edit().remove("aid").commit();
				finish();
			} else {
				loadTask = null;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		
		LinearLayout l = (LinearLayout) findViewById(R.id.linMain);
		l.requestLayout();
	}
	
	private class LoadDemoTask extends BaseUpdateTask {
		private static final String LOGTAG = "LoadDemoTask";
		
		public LoadDemoTask(CacheHandler cache) {
			super(PrepareDemoActivity.this, cache, true);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Runs on the background thread before the base update, which gets the same params.
			WebService.getAppLastUpdate(PrepareDemoActivity.this);
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Clean-up runs first. The finish below runs on both paths, so after a failure the
			// toast shows while the screen closes.
			cleanUp();
			if(result) {
				Intent i = new Intent(PrepareDemoActivity.this, WebShellActivity.class);
				PrepareDemoActivity.this.startActivity(i);
			} else {
				Toast.makeText(PrepareDemoActivity.this, R.string.errorUpdating, Toast.LENGTH_LONG).show();
			}
			PrepareDemoActivity.this.finish();
		}
	}

}
