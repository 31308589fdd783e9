/*
 * Checks how the shell brings its cached content up to date from the service. It covers the
 * updateAvailable dialog at start and its repeat after five minutes, updating at once when
 * updateStart is set, a full update of content and app info, updates that fail wholly or in part,
 * the forced update asked for from settings, and the demo preparation screen that forces an update
 * before opening the shell. service.stop and symbolic links in the service's folder make parts of
 * an update fail.
 */
package com.priletro.appnotch.app40_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check, the update, the forced update and the demo preparation */
public class UpdateTest extends AppTestBase {

	/**
	 * Only a dialog still showing counts, so a dismissed one gives null and assertNull can check
	 * that none is up.
	 */
	private static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * Launches, expects the update dialog, presses the given button, then settles so that whatever
	 * the answer started has finished.
	 */
	private WebShellActivity launchAndAnswer(int button) throws Exception {
		WebShellActivity a = launch();
		assertEquals(app.getString(R.string.updateAvailable), shadowOf(dialog()).getTitle());
		dialog().getButton(button).performClick();
		StartApp.settle(a);
		return a;
	}

	@Test
	public void newerContentBringsTheDialogAtStartAndAgainAfterFiveMinutes() throws Exception {
		// Answering no keeps the old cache: old.html, which an accepted update deletes, is still
		// there.
		launchAndAnswer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(dialog());
		assertTrue(cache("pages/old.html").exists());
		// Four minutes on, a restart brings no dialog; two more minutes, six in all, bring it
		// back. The repeat is therefore counted from the earlier check, not from the restart.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		controller.restart();
		StartApp.settle(controller.get());
		assertNull(dialog());
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		controller.restart();
		StartApp.settle(controller.get());
		assertEquals(app.getString(R.string.updateAvailable), shadowOf(dialog()).getTitle());
	}

	@Test
	public void updateOnStartRunsTheUpdateAtOnce() throws Exception {
		// With updateStart set, launch updates without asking: no dialog, and news.html is
		// fetched.
		prefs().edit().putBoolean("updateStart", true).commit();
		launch();
		assertNull(dialog());
		assertTrue(cache("pages/news.html").exists());
	}

	@Test
	public void yesUpdatesTheContentAndInfoAndReloadsTheStartPage() throws Exception {
		WebShellActivity a = launchAndAnswer(AlertDialog.BUTTON_POSITIVE);
		// Yes replaces the content: new index text, the new page, old.html deleted because the
		// service no longer lists it, and each file's time copied from the service's copy.
		assertTrue(read(cache("index.html")).contains("Welcome back"));
		assertTrue(cache("pages/news.html").exists());
		assertFalse(cache("pages/old.html").exists());
		assertEquals(serviceFile("pages/news.html").lastModified(), cache("pages/news.html").lastModified());
		// App info lands in preferences, and lastUpdate equals newUpdate once every file was
		// fetched; in the partial case below it stays lower.
		assertEquals("owner@example.com", prefs().getString("email", null));
		assertEquals("Loading content…", prefs().getString("loadingText", null));
		assertEquals("#F0F0F0", prefs().getString("splashImageBkg", null));
		assertEquals(prefs().getLong("newUpdate", 0), prefs().getLong("lastUpdate", 0));
		assertEquals("file://" + cache("index.html").getPath(), a.webview.getUrl());
		assertFalse(a.showingSplash);

		// Five minutes on, the menu's Update finds nothing newer. Its fetch is waited for off the
		// UI thread, here held up behind another background task
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		CountDownLatch held = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					held.await(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
		// No toast yet and the splash already up: the menu choice returned without waiting for the
		// fetch.
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(a.showingSplash);
		// Releasing the latch lets the queued fetch run; it finds nothing newer, hence
		// alreadyUpdated.
		held.countDown();
		StartApp.settle(a);
		assertEquals(app.getString(R.string.alreadyUpdated), toast());

		// A link followed afterwards shows its page with its bars
		String about = "file://" + cache("pages/about.html").getPath();
		// false leaves the link to the web view; onPageFinished is called directly to run the
		// shell's end-of-page work, which hides the loading bar and sets the header title.
		assertFalse(client(a).shouldOverrideUrlLoading(a.webview, about));
		client(a).onPageFinished(a.webview, about);
		assertEquals(View.GONE, a.findViewById(R.id.linLoadWeb).getVisibility());
		assertEquals("About", ((TextView) a.findViewById(R.id.txtHdrTitle)).getText().toString());
	}

	@Test
	public void anUpdateThatFailsPartWayKeepsWhatItCould() throws Exception {
		// No answer at all: the error toast, and the cache stays as it was
		WebShellActivity a = launch();
		// With the service stopped, yes fetches nothing: errorUpdating is shown and the cache is
		// left alone.
		service.stop();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle(a);
		assertEquals(app.getString(R.string.errorUpdating), toast());
		assertTrue(cache("pages/old.html").exists());

		// A file the service lists but can't give is skipped; the rest is updated
		Files.createSymbolicLink(serviceFile("pages/gone.html").toPath(), serviceFile("nowhere.html").toPath());
		service = StartApp.startService(data);
		a.doUpdate();
		StartApp.settle(a);
		assertTrue(cache("pages/news.html").exists());
		assertFalse(cache("pages/gone.html").exists());
		// Two toasts so far: the first failure and this partial one.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.errorUpdating), toast());

		// A changed file that can't be had keeps its cached copy, and the update is offered again
		File elsewhere = tmp.newFile("about.html");
		elsewhere.setLastModified(serviceFile("pages/about.html").lastModified() + 60000);
		serviceFile("pages/about.html").delete();
		Files.createSymbolicLink(serviceFile("pages/about.html").toPath(), elsewhere.toPath());
		String cached = read(cache("pages/about.html"));
		a.doUpdate();
		StartApp.settle(a);
		// The cached copy survives the failed download, a third toast is shown, and lastUpdate
		// stays below newUpdate, so the update is offered again.
		assertEquals(cached, read(cache("pages/about.html")));
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(prefs().getLong("lastUpdate", 0) < prefs().getLong("newUpdate", 0));
	}

	@Test
	public void forceUpdateFromSettingsReplacesEveryListedFile() throws Exception {
		// An old time that an update by dates would pass over; the cached copy ending at 1000
		// shows that the forced update took every file regardless.
		serviceFile("pages/about.html").setLastModified(1000);
		WebShellActivity a = launchAndAnswer(AlertDialog.BUTTON_NEGATIVE);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent intent = nextStarted();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		settings.forceUpdateClick(null);
		// forceUpdateClick sets RESULT_FORCE_UPDATE, and the shell acts on it once given the
		// result.
		assertEquals(SettingsActivity.RESULT_FORCE_UPDATE, shadowOf(settings).getResultCode());
		shadowOf(a).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		StartApp.settle(a);
		assertEquals(1000, cache("pages/about.html").lastModified());
		assertFalse(cache("pages/old.html").exists());
		assertEquals("owner@example.com", prefs().getString("email", null));
		assertEquals("file://" + cache("index.html").getPath(), a.webview.getUrl());
	}

	@Test
	public void demoPreparationForcesTheUpdateThenOpensTheShell() throws Exception {
		// The demo screen updates without asking, then starts the shell and finishes.
		PrepareDemoActivity demo = Robolectric.buildActivity(PrepareDemoActivity.class).setup().get();
		StartApp.settle(demo);
		assertTrue(cache("pages/news.html").exists());
		assertEquals(WebShellActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(demo.isFinishing());

		// With the service down, it shows errorUpdating and starts nothing.
		service.stop();
		demo = Robolectric.buildActivity(PrepareDemoActivity.class).setup().get();
		StartApp.settle(demo);
		assertEquals(app.getString(R.string.errorUpdating), toast());
		assertNull(nextStarted());
	}

	@Test
	public void leavingTheDemoPreparationMidUpdateCancelsIt() throws Exception {
		// The aid preference is set so that the test can see it removed when the screen stops
		// partway.
		prefs().edit().putString("aid", "40").commit();
		ActivityController<PrepareDemoActivity> demo = Robolectric.buildActivity(PrepareDemoActivity.class).setup();
		// Stopping before the update settles clears aid and finishes the screen; since nothing is
		// started after settling, the update was cancelled rather than left to complete.
		demo.stop();
		assertFalse(prefs().contains("aid"));
		assertTrue(demo.get().isFinishing());
		StartApp.settle(demo.get());
		assertNull(nextStarted());
	}
}
