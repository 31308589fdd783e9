package com.priletro.appnotch.app40_viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import appnotch.sec.qqm9384.R;

import appservice.AppService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user would, with Robolectric as the phone: the web service replacement from
 * stubs/ is started, the launcher WebShellActivity is launched, its background tasks are let
 * finish, and the WebView's part (which Robolectric does not play) is played: each page the shell
 * loads is reported started and finished to its WebViewClient. Then it prints what the screen shows.
 *
 * Not a test: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private static final AtomicInteger pending = new AtomicInteger();
	private static ExecutorService background;
	/** The page each WebView shows, as it reports it */
	private static final java.util.WeakHashMap<ShadowWebView, String> lastPages = new java.util.WeakHashMap<ShadowWebView, String>();

	@Test
	public void start() throws Exception {
		AppService service = startService(new File("stubs/service-data"));
		try {
			Activity shell = Robolectric.buildActivity(WebShellActivity.class).setup().get();
			settle(shell);
			System.out.println(screen(shell));
		} finally {
			service.stop();
		}
	}

	/** Starts the web service replacement on the port that the app's appCacheDataURL names */
	public static AppService startService(File dataDir) throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.appCacheDataURL)).getPort();
		AppService service = new AppService(port, dataDir, new File("target/service-records.txt"));
		service.start();
		// AsyncTasks run one after another, as on the phone, on a thread whose work can be waited for
		if (background == null)
			background = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "AsyncTask");
				t.setDaemon(true);
				return t;
			});
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			pending.incrementAndGet();
			background.execute(() -> {
				try {
					r.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
		return service;
	}

	/** Runs the main looper, the background tasks and the WebView until nothing is left to do */
	public static void settle(Activity a) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pending.get() > 0;
			if (!playWebView(a) && !busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			if (busy)
				Thread.sleep(10);
		}
	}

	/**
	 * Plays the WebView: a page URL the shell loaded (or went back to) is entered in the history
	 * and reported started and finished, in the file:/// form a WebView reports; a javascript: URL
	 * runs in the page and leaves the page's URL as it was.
	 * @return true when something was reported
	 */
	public static boolean playWebView(Activity a) {
		WebView wv = (WebView) a.findViewById(R.id.webview);
		if (wv == null)
			return false;
		ShadowWebView shadow = shadowOf(wv);
		String url = wv.getUrl(), page = lastPages.get(shadow);
		if (url == null || url.equals(page))
			return false;
		if (url.startsWith("javascript:")) {
			ReflectionHelpers.setField(shadow, "originalUrl", page);
			return false;
		}
		if (url.startsWith("file:/") && !url.startsWith("file:///"))
			url = "file://" + url.substring("file:".length());
		android.webkit.WebHistoryItem cur = wv.copyBackForwardList().getCurrentItem();
		if (cur == null || !url.equals(cur.getUrl()))
			shadow.pushEntryToHistory(url);
		ReflectionHelpers.setField(shadow, "originalUrl", url);
		lastPages.put(shadow, url);
		shadow.getWebViewClient().onPageStarted(wv, url, null);
		shadow.getWebViewClient().onPageFinished(wv, url);
		return true;
	}

	/** What the screen shows */
	public static String screen(Activity a) {
		StringBuilder b = new StringBuilder("Screen of " + a.getClass().getSimpleName() + ":\n");
		View splash = a.findViewById(R.id.splashLayout);
		if (splash != null && splash.getVisibility() == View.VISIBLE) {
			b.append("  splash: ").append(((TextView) a.findViewById(R.id.txtProgress)).getText()).append("\n");
		} else if (a.findViewById(R.id.webview) != null) {
			b.append("  page: ").append(((WebView) a.findViewById(R.id.webview)).getUrl()).append("\n");
			LinearLayout header = (LinearLayout) a.findViewById(R.id.linHeader);
			if (header.getVisibility() == View.VISIBLE)
				b.append("  header: ").append(((TextView) a.findViewById(R.id.txtHdrTitle)).getText()).append("\n");
			LinearLayout footer = (LinearLayout) a.findViewById(R.id.linFooter);
			if (footer.getVisibility() == View.VISIBLE) {
				b.append("  footer:");
				for (int id : FooterNav.btnIDs) {
					View btn = footer.findViewById(id);
					if (btn.getVisibility() == View.VISIBLE)
						b.append(" [").append(((TextView) btn).getText()).append(btn.isSelected() ? "*" : "").append("]");
				}
				b.append("\n");
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			b.append("  dialog: ");
			if (d instanceof AlertDialog)
				b.append(shadowOf((AlertDialog) d).getTitle()).append(" - ").append(shadowOf((AlertDialog) d).getMessage());
			b.append("\n");
		}
		if (ShadowToast.getLatestToast() != null)
			b.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		return b.toString();
	}
}
