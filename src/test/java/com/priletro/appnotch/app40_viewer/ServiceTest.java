/*
 * Checks push registration and notices, the native app check, and the pieces the cache update
 * relies on: which files count as expired, the service's date form, short colours and footer
 * button attributes. Tests that need the service use the copy started by AppTestBase, and one of
 * them stops it to check the failure case.
 */
package com.priletro.appnotch.app40_viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

/** Push notices, the native app check, and the rules the update rests on */
public class ServiceTest extends AppTestBase {

	@Test
	public void pushRegistersAtStartAndAMessageShowsANotification() throws Exception {
		launch();
		// launch registers, and the stored id comes back while neither expiry nor version has
		// changed.
		assertEquals("gcm-123456789012-appnotch.sec.qqm9384", GCMHelper.getRegistrationId(app));
		// An expiry already passed, or a stored version of 0, makes the id read as empty, which
		// asks for registration again.
		GCMHelper.getGCMData(app).edit().putLong(GCMHelper.LAST_GCM_REG_EXPIRE_KEY, System.currentTimeMillis() - 1).commit();
		assertEquals("", GCMHelper.getRegistrationId(app));
		GCMHelper.setRegistrationId(app, "old");
		GCMHelper.getGCMData(app).edit().putInt(GCMHelper.LAST_GCM_REG_VER_KEY, 0).commit();
		assertEquals("", GCMHelper.getRegistrationId(app));

		// Simulates a push message. After the main looper runs, notification 1 carries the message
		// as text and ticker, and its tap opens PrepareDemoActivity.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Sale today"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("App Viewer", shadowOf(n).getContentTitle());
		assertEquals("Sale today", shadowOf(n).getContentText());
		assertEquals("Sale today", n.tickerText);
		assertEquals(PrepareDemoActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void checkNativeAppGivesTheTwoFlagsOrNull() throws Exception {
		// Surrounding spaces in the email are ignored. The second flag needs the matching email,
		// an unknown app id gives both false, and a stopped service gives null.
		assertArrayEquals(new Boolean[] {true, true}, WebService.checkNativeApp(app, "40", " owner@example.com "));
		assertArrayEquals(new Boolean[] {true, false}, WebService.checkNativeApp(app, "40", "someone@example.com"));
		assertArrayEquals(new Boolean[] {false, false}, WebService.checkNativeApp(app, "99", "owner@example.com"));
		service.stop();
		assertNull(WebService.checkNativeApp(app, "40", "owner@example.com"));
	}

	@Test
	public void expiredFilesAreTheNewerTheNewAndTheUnlisted() throws Exception {
		// Every local file gets the same modification time of 5000 ms, so only the remote dates
		// decide.
		File root = tmp.newFolder("root");
		String[] names = {"same.html", "older.html", "sub/unlisted.html"};
		for (String name : names) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
			f.setLastModified(5000);
		}
		CacheHandler ch = new CacheHandler(root);
		// With no remote logs recorded, nothing counts as expired.
		assertTrue(ch.expiredFiles().isEmpty());
		// same matches its file's time and stays. older is newer remotely and new has no local
		// file, so both expire. outside climbs above the root and is refused. The date odd cannot
		// be parsed, so it becomes 0.
		ch.setRemoteLog("u/same", "/Date(5000)/", "/same.html");
		ch.setRemoteLog("u/older", "/Date(6000)/", "/older.html");
		ch.setRemoteLog("u/new", "/Date(1)/", "/new.html");
		ch.setRemoteLog("u/out", "/Date(9000)/", "/../outside.html");
		ch.setRemoteLog("u/odd", "2013-01-01", "/odd.html");
		HashMap<String, CacheHandler.RemoteLog> expired = ch.expiredFiles();
		assertFalse(expired.containsKey("/same.html"));
		assertEquals("u/older", expired.get("/older.html").url);
		assertEquals("u/new", expired.get("/new.html").url);
		// A local file that no remote log lists expires with a null entry.
		assertTrue(expired.containsKey("/sub/unlisted.html") && expired.get("/sub/unlisted.html") == null);
		assertFalse(ch.getRemoteLogs().containsKey("/../outside.html"));
		assertEquals(0, expired.get("/odd.html").date);
	}

	@Test
	public void serviceDatesParseOnlyInTheirOwnForm() {
		// Only "/Date(n)/" with both markers gives n; any other form gives -1.
		assertEquals(1356998400000L, WebService.parseDate("/Date(1356998400000)/"));
		assertEquals(-1, WebService.parseDate("2013-01-01"));
		assertEquals(-1, WebService.parseDate("/Date(1356998400000"));
	}

	@Test
	public void shortColoursAreExpandedAndBadOnesRefused() {
		// Each digit of a three-digit colour is doubled, so #F0a reads as #ff00aa.
		assertEquals(Color.parseColor("#ff00aa"), Utils.parseColor("#F0a"));
		assertEquals(Color.RED, Utils.parseColor("#FF0000"));
		// Bad hex digits and a length of five are refused with IllegalArgumentException.
		for (String bad : new String[] {"#GGG", "#12345"}) {
			try {
				Utils.parseColor(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	@Test
	public void footerButtonAttributesNullBlankAndBadColours() throws Exception {
		FooterButton b = new FooterButton(app);
		// "NULL" counts as absent for the URL, the colour and the size, so the size keeps its
		// default of 12. Upper-case _BLANK still means a new window.
		b.parseXML(element("<button defaultcolor='NULL' url='NULL' target='_BLANK'><text size='NULL'>Go</text></button>"));
		assertNull(b.getUrlPath());
		assertTrue(b.isNewWindow());
		assertNull(b.bkgColor);
		assertEquals("Go", b.getText().toString());
		assertEquals(12.0f, b.getSize(), 0);

		b = new FooterButton(app);
		// An unreadable background colour is left null while the clicked colour still parses;
		// short #0f0 gives pure green, and _self keeps the page in the same window.
		b.parseXML(element("<button defaultcolor='#zzz' clicked='#0f0' url='a.html' target='_self'/>"));
		assertNull(b.bkgColor);
		assertEquals(Color.GREEN, (int) b.bkgClickColor);
		assertEquals("a.html", b.getUrlPath());
		assertFalse(b.isNewWindow());
	}
}
