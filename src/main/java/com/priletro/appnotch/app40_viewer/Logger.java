/*
 * Every line goes to logcat. Once init has opened a file, the line also goes to an appending
 * FileWriter; lines may wait in its buffer until flush or the next init closes it. Each line is
 * built with a timestamp and a priority letter, and error lines are also added to recentErrors.
 * init, flush and log share the class lock.
 */
package com.priletro.appnotch.app40_viewer;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, once init has named a file, appends each line to that file.
 * Error lines are also kept in recentErrors until WebShellActivity has sent them.
 */
public final class Logger {
	private static final String LOGTAG = "Logger";

	/** Error lines not yet sent with SendErrorLog */
	public static String recentErrors = "";

	private static File file = null;
	private static Writer writer = null;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static synchronized void init(File f) {
		// Closing the previous writer first means a second init does not leave the old file open.
		// If opening fails, only logcat is used, though getFile still gives the new file.
		close();
		file = f;
		try {
			writer = new FileWriter(f, true);
		} catch (IOException e) {
			Log.e(LOGTAG, "Unable to open log file: " + f.getPath(), e);
			writer = null;
		}
	}

	public static synchronized void flush() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				Log.e(LOGTAG, "Unable to flush log file", e);
			}
		}
	}

	/**
	 * Not synchronized; gives the file named by the last init even when it could not be opened.
	 */
	public static File getFile() {
		return file;
	}

	private static void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(LOGTAG, "Unable to close log file", e);
			}
			writer = null;
		}
	}

	/** Logs at the given priority and appends the line to the file; gives the line */
	private static synchronized String log(int priority, String tag, String msg, Throwable t) {
		if (t != null)
			msg += "\n" + Log.getStackTraceString(t);
		Log.println(priority, tag, msg);
		// The index equals the Log priority constant: VERBOSE (2) gives 'V' and ERROR (6) gives
		// 'E'; indexes 0 and 1 are unused. An error line reads like "<time> E/HeaderParser: msg".
		String line = timeFormat.format(new Date()) + " " + "??VDIWE".charAt(priority) + "/" + tag + ": " + msg + "\n";
		if (writer != null) {
			try {
				writer.write(line);
			} catch (IOException e) {
				Log.e(LOGTAG, "Unable to write log file", e);
			}
		}
		return line;
	}

	public static void v(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
	public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
	public static void i(String tag, String msg) { log(Log.INFO, tag, msg, null); }
	public static void w(String tag, String msg) { log(Log.WARN, tag, msg, null); }
	public static void e(String tag, String msg) { e(tag, msg, null); }
	public static void v(String tag, String msg, Throwable t) { log(Log.VERBOSE, tag, msg, t); }
	public static void d(String tag, String msg, Throwable t) { log(Log.DEBUG, tag, msg, t); }
	public static void i(String tag, String msg, Throwable t) { log(Log.INFO, tag, msg, t); }
	public static void w(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }

	public static void e(String tag, String msg, Throwable t) {
		String line = log(Log.ERROR, tag, msg, t);
		// Same monitor as the synchronized static methods. Writing the line and appending it to
		// recentErrors are two separate locked steps.
		synchronized (Logger.class) {
			recentErrors += line;
		}
	}
}
