/*
 * Drives the settings screen, the feedback form and the error log under Robolectric. Settings are
 * opened from the shell's menu and each link button is checked against the intent it starts.
 * Feedback is filled in and sent, and a logged error is followed from the log file into the
 * service's records. The settings test depends on an order: the toggles are read from preferences
 * only after the settings activity pauses, and the shell sees them only when it receives that
 * activity's result.
 */
package com.priletro.appnotch.app40_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import appnotch.sec.qqm9384.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen, feedback and the error log */
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsSaveTheTogglesAndOpenTheirLinks() throws Exception {
		WebShellActivity shell = launch();
		shell.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent request = nextStarted();
		// Building from the intent that the menu started lets receiveResult, at the end, be
		// matched to the shell's own request.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, request).setup();
		SettingsActivity s = c.get();
		assertEquals("1.0", ((TextView) s.findViewById(R.id.txtVersionNumber)).getText().toString());
		assertEquals("App Viewer Settings", ((TextView) s.findViewById(R.id.txtTitle)).getText().toString());
		ToggleButton zoom = (ToggleButton) s.findViewById(R.id.tglAllowZoom);
		// Zoom starts on, so switching it off is a change that the final supportZoom check can
		// see.
		assertTrue(zoom.isChecked());
		zoom.setChecked(false);
		((ToggleButton) s.findViewById(R.id.tglUpdateStart)).setChecked(true);

		// Each handler accepts a null View here and starts one intent, which nextStarted reads
		// back in order.
		s.aboutUsClick(null);
		assertEquals(app.getString(R.string.aboutUsUrl), nextStarted().getDataString());
		s.onlineClick(null);
		assertEquals(app.getString(R.string.appHost), nextStarted().getDataString());
		s.moreAppsClick(null);
		assertEquals(app.getString(R.string.moreAppsUrl), nextStarted().getDataString());
		s.logoClick(null);
		assertEquals(app.getString(R.string.logoClickURL), nextStarted().getDataString());
		s.feedbackClick(null);
		assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
		s.shareClick(null);
		// Share goes through a chooser, so the text is on the intent wrapped in EXTRA_INTENT, not
		// on the started one.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.shareContent), share.getStringExtra(Intent.EXTRA_TEXT));
		s.sendCrashReport(null);
		Intent report = nextStarted();
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("WebShellVersion:4.0 (onCreate)"));

		noNetwork();
		s.moreAppsClick(null);
		assertEquals(app.getString(R.string.noNetwork), toast());

		// The preferences are checked only after pause, by which point the settings screen has
		// written them.
		c.pause();
		assertTrue(prefs().getBoolean("updateStart", false));
		assertFalse(prefs().getBoolean("allowZoom", true));
		// Handing the settings result to the shell makes it reapply the saved values; zoom support
		// being off shows that allowZoom false was read.
		shadowOf(shell).receiveResult(request, shadowOf(s).getResultCode(), null);
		assertFalse(shell.webview.getSettings().supportZoom());
	}

	/**
	 * Fills all four fields, varying only the subject, and presses send; callers settle the
	 * activity when they need the send to finish.
	 */
	private FeedbackActivity feedback(String subject) {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) f.findViewById(R.id.txtFrom)).setText("Ann Reader");
		((EditText) f.findViewById(R.id.txtEmail)).setText("ann@example.com");
		((EditText) f.findViewById(R.id.txtSubject)).setText(subject);
		((EditText) f.findViewById(R.id.txtComments)).setText("Works well");
		f.sendClick(null);
		return f;
	}

	@Test
	public void feedbackIsSentOnlyWithEveryFieldFilled() throws Exception {
		// A subject of only spaces counts as empty, and the refusal comes at once, with no settle
		// needed.
		FeedbackActivity f = feedback("  ");
		assertEquals(app.getString(R.string.fieldsEmpty), toast());

		// nanoTime makes the subject unique, so the records check can match only this send.
		String subject = "Hello " + System.nanoTime();
		f = feedback(subject);
		StartApp.settle(f);
		assertEquals(app.getString(R.string.feedbackSent), toast());
		assertTrue(f.isFinishing());
		// The service records feedback as "…, subject: comments", which is the text looked for
		// here.
		assertTrue(records().contains(subject + ": Works well"));

		// With the service stopped, errorFeedback is shown and the form stays open for another
		// try.
		service.stop();
		f = feedback("Again");
		StartApp.settle(f);
		assertEquals(app.getString(R.string.errorFeedback), toast());
		assertFalse(f.isFinishing());
	}

	@Test
	public void errorsAreLoggedAndSentWhenTheAppPauses() throws Exception {
		launch();
		String error = "broken thing " + System.nanoTime();
		// Stopping the service first makes the send on pause fail, so the error has to stay in
		// recentErrors.
		service.stop();
		Logger.e("Test", error);
		// The log is flushed first so that the file holds the line, in the form E/tag: message.
		Logger.flush();
		assertTrue(read(Logger.getFile()).contains("E/Test: " + error));
		controller.pause();
		StartApp.settle(controller.get());
		assertTrue(Logger.recentErrors.contains(error));

		controller.resume();
		// With the service back, the next pause sends the kept error into the records and empties
		// recentErrors.
		service = StartApp.startService(data);
		controller.pause();
		StartApp.settle(controller.get());
		assertTrue(records().contains(error));
		assertEquals("", Logger.recentErrors);
	}
}
