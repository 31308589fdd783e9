/*
 * Drives a launched shell over the stub site and checks the header, the footer, links, native:
 * calls and local audio. After each action that loads a page or runs a background task,
 * StartApp.settle is called, so that page start and finish events have fired and the bars have
 * been rebuilt before the asserts.
 */
package com.priletro.appnotch.app40_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The bars, footer buttons, links, native calls and local audio */
public class PageTest extends AppTestBase {

	private static int visibility(WebShellActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String title(WebShellActivity a) {
		return ((TextView) a.findViewById(R.id.txtHdrTitle)).getText().toString();
	}

	@Test
	public void headerAndFooterFollowThePageXmlAndTheirButtonsAct() throws Exception {
		WebShellActivity a = launch();
		assertEquals(View.VISIBLE, visibility(a, R.id.linHeader));
		assertEquals("Home", title(a));
		// The header's background is a ColorDrawable holding the opaque ARGB form of its colour.
		assertEquals(0xFF336699, ((ColorDrawable) a.findViewById(R.id.linHeader).getBackground()).getColor());
		// The slider button is visible, so sliderPress below loads a javascript: call that toggles
		// the named panel.
		assertEquals(View.VISIBLE, visibility(a, R.id.btnHdrSlider));
		assertEquals(View.GONE, visibility(a, R.id.imgHdrBackIcon));
		assertEquals(View.GONE, visibility(a, R.id.imgHdrHomeIcon));
		assertEquals(View.VISIBLE, visibility(a, R.id.btnFooter3));
		assertEquals(View.GONE, visibility(a, R.id.btnFooter4));
		assertTrue(a.findViewById(R.id.btnFooter1).isSelected());
		assertFalse(a.findViewById(R.id.btnFooter2).isSelected());

		a.sliderPress(null);
		assertEquals("javascript:TogglePanel('menuPanel')", lastLoaded(a.webview));

		// Pressing the second footer button loads its page. Once settled, the header is rebuilt
		// for that page, and that button becomes the selected one.
		a.footerButtonPressed(a.findViewById(R.id.btnFooter2));
		StartApp.settle(a);
		assertEquals("About", title(a));
		assertEquals(View.GONE, visibility(a, R.id.btnHdrSlider));
		assertEquals(View.VISIBLE, visibility(a, R.id.imgHdrBackIcon));
		assertEquals(View.VISIBLE, visibility(a, R.id.imgHdrHomeIcon));
		assertEquals(View.GONE, visibility(a, R.id.btnFooter3));
		assertTrue(a.findViewById(R.id.btnFooter2).isSelected());

		a.backPress(null);
		StartApp.settle(a);
		assertEquals("Home", title(a));
		a.footerButtonPressed(a.findViewById(R.id.btnFooter2));
		StartApp.settle(a);
		a.homePress(null);
		StartApp.settle(a);
		assertEquals("file://" + cache("index.html").getPath(), a.webview.getUrl());

		// No XML beside the page, or native nav off: no bars
		a.loadUrl(cache("pages/old.html").toURI().toString());
		StartApp.settle(a);
		assertEquals(View.GONE, visibility(a, R.id.linHeader));
		assertEquals(View.GONE, visibility(a, R.id.linFooter));
		// With native nav turned off, even the home page shows neither bar.
		prefs().edit().putBoolean("nativeNav", false).commit();
		a.homePress(null);
		StartApp.settle(a);
		assertEquals(View.GONE, visibility(a, R.id.linHeader));
		assertEquals(View.GONE, visibility(a, R.id.linFooter));
	}

	@Test
	public void footerButtonsOpenPagesInTheAppOrOutside() throws Exception {
		WebShellActivity a = launch();
		a.footerButtonPressed(a.findViewById(R.id.btnFooter3));
		// Button 3 opens its page outside the app with ACTION_VIEW on the service host.
		Intent outside = nextStarted();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://localhost:18093/index.html", outside.getDataString());

		FooterButton b = (FooterButton) a.findViewById(R.id.btnFooter1);
		// parseXML replaces the button's URL. An https URL loads inside the web view, while
		// mailto: is handed to another activity.
		b.parseXML(element("<button url='https://example.com/page'/>"));
		a.footerButtonPressed(b);
		assertEquals("https://example.com/page", lastLoaded(a.webview));

		b.parseXML(element("<button url='mailto:info@example.com'/>"));
		a.footerButtonPressed(b);
		assertEquals("mailto:info@example.com", nextStarted().getDataString());

		// With checkActivities on, Robolectric throws when no activity matches an intent, and the
		// app answers with the NoAppForAction toast.
		shadowOf(app).checkActivities(true);
		a.footerButtonPressed(b);
		assertEquals(app.getString(R.string.NoAppForAction), toast());

		// A title colour that can't be read leaves the default one, and the rest still applies
		b = new FooterButton(a);
		b.parseXML(element("<button defaultcolor='#FF0000'><text defaultcolor='reddish'>Hi</text></button>"));
		// A colour that cannot be parsed is only logged, so the default title colour stays and the
		// background drawable is still built.
		assertEquals((int) FooterButton.defTitleColor, b.getCurrentTextColor());
		assertTrue(b.bkgDrawable != null);
	}

	@Test
	public void linksInPagesGoToOutsideAppsTheSystemOrTheStartPage() throws Exception {
		WebShellActivity a = launch();
		// Storage must be mounted because a local file is copied into the external cache folder
		// before it is opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pdf = cache("docs/guide.pdf");
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		// true means the app handled the link itself. The PDF is copied under its own name, and
		// the MIME type comes from the extension list.
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "file://" + pdf.getPath()));
		Intent open = nextStarted();
		assertEquals("application/pdf", open.getType());
		assertEquals(new File(app.getExternalCacheDir(), "guide.pdf").getPath(), open.getData().getPath());
		assertTrue(new File(app.getExternalCacheDir(), "guide.pdf").exists());

		// The extension is lowercased before lookup, so .PDF matches; a remote file is opened at
		// its own URL without copying.
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "http://localhost:18093/files/Guide.PDF"));
		open = nextStarted();
		assertEquals("application/pdf", open.getType());
		assertEquals("http://localhost:18093/files/Guide.PDF", open.getDataString());

		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "tel:5550100"));
		assertEquals("tel:5550100", nextStarted().getDataString());
		shadowOf(app).checkActivities(true);
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "tel:5550100"));
		assertEquals(app.getString(R.string.NoAppForAction), toast());
		// Turned off again so that later starts do not throw.
		shadowOf(app).checkActivities(false);

		// A page opened in a new window goes outside the app, on the app's host
		assertFalse(client(a).shouldOverrideUrlLoading(a.webview, "file://" + cache("pages/about.html").getPath()));
		// false left the page to the web view. A new window then opens that last page outside the
		// app, with its cache path mapped onto the service host.
		shadowOf(a.webview).getWebChromeClient().onCreateWindow(a.webview, false, true, null);
		assertEquals("http://localhost:18093/pages/about.html", nextStarted().getDataString());

		a.footerButtonPressed(a.findViewById(R.id.btnFooter2));
		StartApp.settle(a);
		// Error -2 is WebViewClient.ERROR_HOST_LOOKUP; after it, the shell returns to the cache
		// index.html.
		client(a).onReceivedError(a.webview, -2, "host lookup", "http://localhost:18093/missing.html");
		StartApp.settle(a);
		assertEquals("file://" + cache("index.html").getPath(), a.webview.getUrl());
	}

	@Test
	public void nativeCallsShowPickersInjectTheScriptAndOpenSettings() throws Exception {
		WebShellActivity a = launch();
		// A native: URL is handled by the app. The picker dialog appears only after settling.
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/datepicker"));
		StartApp.settle(a);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so the 11 given here is sent as 12.
		date.updateDate(2026, 11, 16);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle(a);
		assertEquals("javascript:an_updateFocusInput('12/16/2026')", lastLoaded(a.webview));

		client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/timepicker");
		StartApp.settle(a);
		// Cancelling still sends a result, an empty string.
		ShadowDialog.getLatestDialog().cancel();
		StartApp.settle(a);
		assertEquals("javascript:an_updateFocusInput('')", lastLoaded(a.webview));

		// pageload injects the jQuery script from the app's assets; vibrate starts no activity.
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/pageload"));
		assertTrue(lastLoaded(a.webview).contains("file:///android_asset/androidJQuery.js"));
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/showSettings"));
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/vibrate"));
		assertNull(nextStarted());
	}

	@Test
	public void timePickerGivesTwelveHourTime() throws Exception {
		WebShellActivity a = launch();
		// Hour and minute pairs with the text each should send: hour 0 gives 12 AM, 12 gives 12 PM
		// and 13 gives 01 PM, with the hour padded to two digits.
		int[][] times = {{0, 5}, {12, 30}, {13, 7}};
		String[] sent = {"12:05 AM", "12:30 PM", "01:07 PM"};
		for (int i = 0; i < times.length; i++) {
			client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/timepicker");
			StartApp.settle(a);
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(times[i][0], times[i][1]);
			time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StartApp.settle(a);
			assertEquals("javascript:an_updateFocusInput('" + sent[i] + "')", lastLoaded(a.webview));
		}
	}

	@Test
	public void localAudioPlaysWithControlsPausesAndStops() throws Exception {
		WebShellActivity a = launch();
		File song = cache("audio/song.mp3");
		// ShadowMediaPlayer needs info for the exact data source string the player gets: here
		// 60000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath().substring(1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		assertTrue(client(a).shouldOverrideUrlLoading(a.webview, "native://priletro.com/playaudio" + song.getPath()));
		// localAudio is private, so it is read by reflection.
		LocalAudioPlayer audio = ReflectionHelpers.getField(a, "localAudio");
		assertTrue(audio.isPlaying());
		assertTrue(audio.isShowing());

		((MediaController) ReflectionHelpers.getField(audio, "controller")).hide();
		a.webview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(audio.isShowing());

		// Pausing the activity pauses playback.
		controller.pause();
		assertFalse(audio.isPlaying());
		controller.resume();

		// Going home destroys the player, which clears the field and hides the controls.
		a.homePress(null);
		StartApp.settle(a);
		assertNull(ReflectionHelpers.getField(a, "localAudio"));
		assertFalse(audio.isShowing());
	}
}
