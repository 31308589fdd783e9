package com.priletro.appnotch.app40_viewer;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements OnDateSetListener {

	private static final String LOGTAG = "DatePickerFragment";
	
	/**
	 * onDateSet sets this before the dialog is dismissed, which lets onDismiss tell a pick from a
	 * cancel.
	 */
	protected boolean setDate = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		super.onDismiss(dlg);
		// On cancel the page gets an empty string, so the focused input is still notified.
		if (!setDate) {
			// Dialog canceled
			Logger.v(LOGTAG, "Dialog Dismissed");
			// The host must be a WebShellActivity, or this cast throws ClassCastException.
			WebShellActivity act = (WebShellActivity) getActivity();
			if (act.webview == null) {
				Logger.w(LOGTAG, "Webview on activity is null");
			}
			else {
				act.webview.loadUrl("javascript:an_updateFocusInput('')");
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Do something with the date chosen by the user
		setDate = true;

		WebShellActivity act = (WebShellActivity) getActivity();
		if (act.webview == null) {
			Logger.w(LOGTAG, "Webview on activity is null");
		}
		else {
			// The picker's month is zero-based
			String res = String.format(Locale.US, "%02d/%02d/%04d", month + 1, day, year);
			act.webview.loadUrl("javascript:an_updateFocusInput('" + res + "')");
		}
	}
}
