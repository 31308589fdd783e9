package com.priletro.appnotch.app40_viewer;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static synchronized void init(File f) {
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

	private static synchronized String write(String level, String tag, String msg, Throwable t) {
		String line = timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			line += trace.toString();
		}
		if (writer != null) {
			try {
				writer.write(line);
			} catch (IOException e) {
				Log.e(LOGTAG, "Unable to write log file", e);
			}
		}
		return line;
	}

	public static void v(String tag, String msg) { v(tag, msg, null); }
	public static void d(String tag, String msg) { d(tag, msg, null); }
	public static void i(String tag, String msg) { i(tag, msg, null); }
	public static void w(String tag, String msg) { w(tag, msg, null); }
	public static void e(String tag, String msg) { e(tag, msg, null); }

	public static void v(String tag, String msg, Throwable t) {
		Log.v(tag, msg, t);
		write("V", tag, msg, t);
	}

	public static void d(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
		write("D", tag, msg, t);
	}

	public static void i(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
		write("I", tag, msg, t);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
		write("W", tag, msg, t);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
		String line = write("E", tag, msg, t);
		synchronized (Logger.class) {
			recentErrors += line;
		}
	}
}
