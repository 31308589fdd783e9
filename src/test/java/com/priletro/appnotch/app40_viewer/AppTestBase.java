/*
 * Base for the Robolectric tests. Before each test, the stub service data tree is copied into a
 * temporary folder and the service is started on that copy through StartApp.startService, which
 * also routes AsyncTasks to a waitable thread; after the test the service is stopped. launch
 * builds the shell and settles it. The other helpers read preferences, the app cache, the service
 * files, the service's records, started intents and toasts.
 */
package com.priletro.appnotch.app40_viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import appservice.AppService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each test gets its own copy of the service's data and the service started on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected Application app;
	protected File data;
	protected AppService service;

	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The TemporaryFolder rule deletes this copy after each test, so a test that changes
		// service data does not affect later tests.
		data = tmp.newFolder("service-data");
		Path from = new File("stubs/service-data").toPath();
		// The stream is closed by try-with-resources. Only regular files are copied, and each
		// one's parent folders are created first, so empty folders are not copied.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p)) {
					Path to = data.toPath().resolve(from.relativize(p));
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
		}
		service = StartApp.startService(data);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Set by launch; tests use it to drive the activity's lifecycle.
	 */
	protected ActivityController<WebShellActivity> controller;

	protected WebShellActivity launch() throws InterruptedException {
		controller = Robolectric.buildActivity(WebShellActivity.class).setup();
		StartApp.settle(controller.get());
		return controller.get();
	}

	protected static WebViewClient client(WebShellActivity a) {
		return shadowOf(a.webview).getWebViewClient();
	}

	/** The URL the WebView was last told to load, javascript: ones included */
	protected static String lastLoaded(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	protected SharedPreferences prefs() {
		return Utils.getSettingsPrefs(app);
	}

	/**
	 * The same private "cache" folder the header reads icons from.
	 */
	protected File cache(String path) {
		return new File(app.getDir("cache", 0), path);
	}

	protected File serviceFile(String path) {
		return new File(data, "40/content/" + path);
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	protected static String records() throws IOException {
		// Written by the service at the path startService passes; it sits outside the temporary
		// folder, so it is shared between tests.
		File f = new File("target/service-records.txt");
		return f.exists() ? read(f) : "";
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The root element of an XML text */
	protected static org.w3c.dom.Element element(String xml) throws Exception {
		return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
	}

	protected void noNetwork() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}
}
