/*
 * Extends WebView so that every touch event is passed to an optional handler before the WebView's
 * own handling. It can also inject a script from the assets into the current page.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewShell extends WebView {
	/**
	 * The returned boolean is ignored; the WebView processes the event either way.
	 */
	public interface WebViewTouchHandler {
		public boolean onWebViewTouch(WebViewShell view, MotionEvent e);
	}
	
	private WebViewTouchHandler touchHandler = null;
	
	public WebViewShell(Context context) {
		super(context);
	}

	public WebViewShell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewShell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no handler set, events go straight to the normal WebView handling.
		if(touchHandler != null)
			touchHandler.onWebViewTouch(this, event);
		
		return super.onTouchEvent(event);
	}
	
	// release the touch handler before the WebView goes away
	public void destroy() {
		touchHandler = null;
		super.destroy();
	}
	
	public void setTouchHandler(WebViewTouchHandler handler) {
		touchHandler = handler;
	}
	
	// Loads androidJQuery.js from the assets and calls an.android.fixLocalAudio() once it is loaded
	public void injectJQueryScript() {
		// Calls $.ajax in the page, so jQuery must already be loaded there; otherwise the script
		// fails before done or fail can run.
		String script = "javascript:$.ajax({url:'file:///android_asset/androidJQuery.js', dataType:'script', isLocal:true})";
		script += ".done(function(data){" +
				"an.android.fixLocalAudio();})";
		script += ".fail(function(jqXHR, textStatus, errorThrown){" +
				"console.log('failed injecting javascript. textStatus:' + textStatus + ' errorThrown: ' + errorThrown);})";
		this.loadUrl(script);
	}
}
