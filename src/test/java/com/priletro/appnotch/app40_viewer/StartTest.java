/*
 * Checks the shell activity from its first start: the splash with its text, image and background,
 * the seeding of the cache, giving up on a page still behind the splash after 15 seconds, the
 * inactive page, rotation, the menu, the back key and orientation taken from preferences. Tests
 * that must look at the splash before it goes build WebShellActivity directly and settle it
 * afterwards. The others start from launch.
 */
package com.priletro.appnotch.app40_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import appnotch.sec.qqm9384.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** The start, the splash, the menu and the keys */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartSeedsTheCacheShowsTheSplashThenTheStartPage() throws Exception {
		// Built here rather than through launch, so that the splash can be checked before anything
		// settles.
		controller = Robolectric.buildActivity(WebShellActivity.class).setup();
		WebShellActivity a = controller.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.splashLayout).getVisibility());
		assertEquals("Loading…", ((android.widget.TextView) a.findViewById(R.id.txtProgress)).getText().toString());
		assertNotNull(((android.widget.ImageView) a.findViewById(R.id.imgSplash)).getDrawable());
		// On a first start, with no splash image set, the splash background is a plain opaque
		// white colour.
		assertTrue(((ColorDrawable) a.findViewById(R.id.splashLayout).getBackground()).getColor() == 0xFFFFFFFF);

		// Once settled, the cache holds the seeded pages and the splash image, an upper-case .PDF
		// extension is recognised, and the start page is index.html from the cache.
		StartApp.settle(a);
		assertTrue(cache("pages/about.html").exists());
		assertTrue(cache("splash.png").exists());
		assertNotNull(a.fileExtensions.getExtInfo(Uri.parse("file:///x/manual.PDF")));
		assertEquals("file://" + cache("index.html").getPath(), a.webview.getUrl());
		assertEquals(View.GONE, a.findViewById(R.id.splashLayout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linWebView).getVisibility());
	}

	@Test
	public void aPageStillBehindTheSplashAfter15SecondsIsGivenUp() throws Exception {
		controller = Robolectric.buildActivity(WebShellActivity.class).setup();
		WebShellActivity a = controller.get();
		// Waits up to 1000 rounds of 10 ms, about 10 s, for a page load to begin, so that the
		// 14-second and 15-second steps below count from a started load.
		for (int i = 0; i < 1000 && a.webview.getUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// At 14 seconds the splash is still up; one more second reaches the 15-second limit, which
		// hides the splash and shows urlTimedOut.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(View.VISIBLE, a.findViewById(R.id.splashLayout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, a.findViewById(R.id.splashLayout).getVisibility());
		assertEquals(app.getString(R.string.urlTimedOut), toast());
	}

	@Test
	public void anInactiveAppShowsTheBundledInactivePage() throws Exception {
		// An active flag of false makes the shell load the bundled asset page instead of the
		// cached start page, with the header hidden.
		prefs().edit().putBoolean("active", false).commit();
		WebShellActivity a = launch();
		assertEquals("file:///android_asset/errors/inactive.html", a.webview.getUrl());
		assertEquals(View.GONE, a.findViewById(R.id.linHeader).getVisibility());
	}

	@Test
	public void turningTheScreenKeepsThePageAndReappliesTheBars() throws Exception {
		WebShellActivity a = launch();
		String page = a.webview.getUrl();
		// The header is hidden first to show that the configuration change reapplies the bars
		// rather than keeping their state.
		a.findViewById(R.id.linHeader).setVisibility(View.GONE);
		Configuration landscape = new Configuration(a.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// Same instance: Robolectric recreates an activity unless it handles the change itself, so
		// the page survives without a reload.
		assertTrue(controller.get() == a);
		assertEquals(page, a.webview.getUrl());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linHeader).getVisibility());
		assertTrue(a.findViewById(R.id.btnFooter1).isSelected());
	}

	@Test
	public void menuOpensOnlyOnceTheSplashIsGoneAndItsItemsAct() throws Exception {
		controller = Robolectric.buildActivity(WebShellActivity.class).setup();
		WebShellActivity a = controller.get();
		// While the splash shows, onPrepareOptionsMenu returns false, so the menu can't open; a
		// null menu is enough for both calls here.
		assertFalse(a.onPrepareOptionsMenu(null));
		StartApp.settle(a);
		assertTrue(a.onPrepareOptionsMenu(null));

		// The menu button opens a PopupMenu, and its click listener is called directly, as a tap
		// would call it.
		a.menuBtnClicked(a.findViewById(R.id.btnMenu));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

		// About us starts ACTION_VIEW on aboutUsUrl, and with no network the same item shows the
		// noNetwork toast instead.
		a.onOptionsItemSelected(popup.getMenu().findItem(R.id.menu_aboutUs));
		Intent about = nextStarted();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(app.getString(R.string.aboutUsUrl), about.getDataString());

		noNetwork();
		a.onOptionsItemSelected(popup.getMenu().findItem(R.id.menu_aboutUs));
		assertEquals(app.getString(R.string.noNetwork), toast());
	}

	@Test
	public void backGoesBackAPageAndOrientationFollowsTheSetting() throws Exception {
		// An orientation value of 1 gives a landscape request.
		prefs().edit().putInt("orientation", 1).commit();
		WebShellActivity a = launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		String home = a.webview.getUrl();
		// Opening a second page builds history, so back has a page to return to.
		a.loadUrl(cache("pages/about.html").toURI().toString());
		StartApp.settle(a);
		assertTrue(a.webview.getUrl().endsWith("pages/about.html"));
		// onKeyDown returns true for back when it handles the key by going back in the web view.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		StartApp.settle(a);
		assertEquals(home, a.webview.getUrl());
	}

	@Test
	public void theSplashBackgroundIsAColourOrAnImage() throws Exception {
		// A splashImageBkg that names a cached file gives an image background, a BitmapDrawable;
		// the file is copied in before the activity is built.
		prefs().edit().putString("splashImageBkg", "bg.png").commit();
		cache("").mkdirs();
		java.nio.file.Files.copy(app.getAssets().open("res/splash.png"), cache("bg.png").toPath());
		controller = Robolectric.buildActivity(WebShellActivity.class).setup();
		assertTrue(controller.get().findViewById(R.id.splashLayout).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
		StartApp.settle(controller.get());
	}
}
