/*
 * Adjusts the inherited WebView setup and menu handling for API 11: the WebView is switched to a
 * software layer, no hardware menu key is reported, and activity menus appear as a PopupMenu
 * anchored to a view.
 */
package com.priletro.appnotch.app40_viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Compat_v11 extends Compat_v9 {
	
	private static final String LOGTAG = "Compat v11";
	
	@Override
	public void setUpWebview(WebView wv) {
		super.setUpWebview(wv);
		Logger.v(LOGTAG, "Setting webview layer type to software");
		// Applied after the inherited settings, so it is the final layer type.
		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	public boolean hasHardwareMenuKey(Context c) {
		return false;
	}
	
	@Override
	public Object showActivityMenuAsPopup(final Activity act, View v, int menu, Object onMenuItemClickListener) {
		OnMenuItemClickListener listener; 
		// The listener arrives as Object; anything other than an OnMenuItemClickListener, null
		// included, is replaced by one that forwards clicks to the activity's
		// onOptionsItemSelected.
		if (onMenuItemClickListener != null && onMenuItemClickListener instanceof OnMenuItemClickListener) {
			listener = (OnMenuItemClickListener) onMenuItemClickListener;
		}
		else {
			listener = new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return act.onOptionsItemSelected(item);
				}
			};
		}
		PopupMenu popup = new PopupMenu(act, v);
		popup.setOnMenuItemClickListener(listener);
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        popup.show();
        // Returns the listener actually used, so a caller can pass it back on later calls.
        return listener;
	}
}
