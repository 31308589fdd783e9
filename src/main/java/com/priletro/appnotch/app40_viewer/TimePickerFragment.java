/*
 * Opens a time picker preset to the current time and to the device's 12 or 24 hour setting. The
 * chosen time goes to the focused input of the hosting WebShellActivity's web view through a
 * javascript call. If the dialog closes without a time being chosen, an empty string is sent
 * instead. The host activity must be a WebShellActivity, since both callbacks cast it.
 */
package com.priletro.appnotch.app40_viewer;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private static final String LOGTAG = "TimePickerFragment";
	
	/**
	 * Set once a time is chosen, so onDismiss does not blank the input afterwards.
	 */
	protected boolean setTime = false;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }
	
	@Override
	public void onDismiss (DialogInterface dlg) {
		super.onDismiss(dlg);
		if(!setTime) {
			Logger.v(LOGTAG, "Dialog Dismissed");
			WebShellActivity act = (WebShellActivity) getActivity();
			if(act.webview == null)
				Logger.w(LOGTAG, "Webview on activity is null");
			else
				act.webview.loadUrl("javascript:an_updateFocusInput('')");
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		setTime = true;
		// Format to give to webview
		WebShellActivity act = (WebShellActivity) getActivity();
		if(act.webview == null)
			Logger.w(LOGTAG, "Webview on activity is null");
		else {
			// Set time on webview
			String suffix = "AM";
			// Converts to 12-hour form. For example, 0:07 gives "12:07 AM", 12:30 gives "12:30 PM"
			// and 13:05 gives "01:05 PM".
			if(hour >= 12) {
				suffix = "PM";
				if(hour > 12)
					hour -= 12;
			} else if(hour == 0) {
				hour = 12;
			}
			// Locale.US keeps the digits and the AM/PM text in a fixed form for the javascript
			// call.
			String res = String.format(Locale.US, "%02d:%02d %s", hour, minute, suffix);
			act.webview.loadUrl("javascript:an_updateFocusInput('" + res + "')");
		}
	}
}
