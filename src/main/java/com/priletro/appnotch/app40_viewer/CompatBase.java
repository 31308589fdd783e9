/*
 * Sets up a WebView and answers menu questions at the lowest API level. The WebView gets
 * JavaScript, DOM storage, no HTTP cache, a wide viewport and a zoom setting read from
 * preferences. The menu key and the popup menu get fixed answers.
 */
package com.priletro.appnotch.app40_viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CompatBase {
	
	private static final String LOGTAG = "CompatBase";
	
	/**
	 * These instance fields mirror the ActivityInfo orientation constants, so callers can read
	 * them from the compat object.
	 */
	public int ORIENTATION_ANY = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	public int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	public int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	@SuppressLint("SetJavaScriptEnabled")
	public void setUpWebview(WebView wv) {
		SharedPreferences data = Utils.getSettingsPrefs(wv.getContext());
		WebSettings s = wv.getSettings();
		s.setDefaultTextEncodingName("UTF-8");
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setDomStorageEnabled(true);
		// Zoom support follows the allowZoom preference, on by default, while the built-in zoom
		// controls are always enabled.
		s.setSupportZoom(data.getBoolean("allowZoom", true));
		s.setBuiltInZoomControls(true);
		s.setPluginState(WebSettings.PluginState.ON);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setRenderPriority(WebSettings.RenderPriority.HIGH);
		s.setSupportMultipleWindows(true);
		s.setUseWideViewPort(true);
		wv.setFocusableInTouchMode(true);
		wv.requestFocus(View.FOCUS_DOWN);
		wv.setScrollbarFadingEnabled(true);
		wv.setVerticalScrollbarOverlay(true);
		wv.setHorizontalScrollbarOverlay(true);
	}
	
	/**
	 * The base level always reports a hardware menu key.
	 */
	public boolean hasHardwareMenuKey(Context c) {
		return true;
	}
	
	/**
	 * No popup menu exists at this level; the method logs an error and returns null.
	 */
	public Object showActivityMenuAsPopup(Activity a, View v, int menu, Object onMenuItemClickListener) {
		Logger.e(LOGTAG, "showActivityMenuAsPopup was called on a low API level, this shouldn't happen");
		return null;
	}
}
