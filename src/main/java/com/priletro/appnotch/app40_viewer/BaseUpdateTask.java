/*
 * Runs a cache refresh on a background thread in two independent phases. The data phase asks
 * WebService for the remote file log, takes either every remote entry (forced) or only the entries
 * CacheHandler reports as expired, and downloads them. The info phase asks WebService to refresh
 * app info. Downloads land in an "update" folder under the app cache dir and are moved into the
 * CacheHandler root only after every entry has been tried; the handler then rescans its files.
 * Each phase copies its "new…" preference into the matching "last…" key when that value is
 * present, and the data phase does so only when updateData succeeds. Subclasses receive the
 * overall result in onPostExecute.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.priletro.appnotch.app40_viewer.CacheHandler.RemoteLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class BaseUpdateTask extends AsyncTask<Boolean, Integer, Boolean> {

	private static final String LOGTAG = "BaseUpdateTask";
	/**
	 * Attempts per file in updateData; only socket errors and timeouts use up extra attempts,
	 * while any other IOException stops at the first.
	 */
	protected static final int MAX_RETRY = 3;

	/**
	 * Number of entries in files, set before updateData runs; the progress published by updateData
	 * counts from 1 up to this value.
	 */
	protected int totalFiles = 0;
	/**
	 * When true, both phases run whatever params say, and updateData downloads every remote entry
	 * and then deletes all previously scanned local files before moving the new ones in.
	 */
	private boolean forced = false;

	protected Context context = null;

	/**
	 * Maps a path relative to the cache root to its remote log; a null value marks a local file
	 * with no remote entry, which updateData deletes instead of downloading.
	 */
	protected HashMap<String, RemoteLog> files = null;
	protected CacheHandler ch = null;

	public BaseUpdateTask(Context ctx, CacheHandler cache, boolean force) {
		ch = cache;
		forced = force;
		context = ctx;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean result = true;
		long date;
		SharedPreferences data = Utils.getSettingsPrefs(context);

		// params[0] selects the data phase and params[1] the info phase, so execute must be given
		// at least two Booleans.
		if (params[0] || forced) {
			Logger.i(LOGTAG, "Fetching remote logs now");
			WebService.retrieveLog(context, ch);
			// Checked right after the blocking web call, so a task cancelled during it returns
			// before touching any files.
			if (isCancelled()) {
				return false;
			}

			if (ch.getRemoteLogs().isEmpty()) {
				// not connected or connection failure
				return false;
			}

			if (forced) {
				// Replace all files, not just outdated
				files = ch.getRemoteLogs();
			}
			else {
				files = ch.expiredFiles();
			}
			totalFiles = files.size();

			// Update data files
			if (!updateData()) {
				result = false;
			}
			else {
				// lastUpdate is only advanced after every file was fetched and moved, so a failed
				// run keeps the old value and the files stay due next time.
				date = data.getLong("newUpdate", -1);
				if (date < 0) {
					Logger.w(LOGTAG, "No value for the new update");
				}
				else {
					// Record successful data update
					data.edit().putLong("lastUpdate", date).commit();
				}
			}
			if (isCancelled()) {
				return false;
			}
		}
		// Runs even when the data phase failed; only cancellation skips it.
		if (params[1] || forced) {
			Logger.i(LOGTAG, "Updating App Info");
			// Update app info
			WebService.updateInfo(context);
			date = data.getLong("newUpdateInfo", -1);
			if (date < 0) {
				Logger.w(LOGTAG, "No value for the new update info");
			}
			else {
				// Record successful info update
				data.edit().putLong("lastInfoUpdate", date).commit();
			}
		}
		return result;
	}

	protected boolean updateData() {
		Logger.i(LOGTAG, "Updating " + Integer.toString(totalFiles) + " files in cache");
		int nFiles = 0;
		File updateFolder = new File(context.getCacheDir(), "update");
		File root = ch.getRoot();

		// Clears leftovers from an earlier run so the later move step only sees files downloaded
		// in this run.
		deleteDir(updateFolder);

		LinkedList<String> filesToDelete = new LinkedList<String>();
		for (String loc : files.keySet()) {
			// ensures the cancellable nature of the task and clean exit
			if (isCancelled()) {
				return false;
			}

			File f = new File(updateFolder, loc);

			RemoteLog rLog = files.get(loc);
			if (rLog != null) {
				HttpURLConnection conn = null;
				InputStream in = null;
				URL url;
				try {
					url = new URL(rLog.url);
					int attempts = 0;
					boolean success = false;

					while (attempts < MAX_RETRY && !success) {
						if (isCancelled()) {
							return false;
						}

						attempts++;
						try {
							conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(WebService.CONNECT_TIMEOUT);
							conn.setReadTimeout(WebService.READ_TIMEOUT);

							// The length only sizes each chunk handed to CacheHandler.writeToFile,
							// which keeps copying until the stream yields nothing more, so a wrong
							// estimate changes the number of chunks, not the file.
							int length = conn.getContentLength();
							if (length < 1) {
								// Response didn't give us a length, just estimate 10KB
								length = 10240;
							}
							in = conn.getInputStream();
							// The file gets the server date as its modification time, so the next
							// expiredFiles comparison treats it as current.
							ch.writeToFile(f, in, rLog.date, length);
							in.close();
							success = true;
						}
						catch (SocketException e) {
							Logger.w(LOGTAG, "SocketException (" + e.getMessage() + ") on url: " + url + " retrying");
						}
						catch (SocketTimeoutException e) {
							Logger.d(LOGTAG, "Socket timed out connecting or reading url: " + url);
						}
						catch (IOException e) {
							Logger.e(LOGTAG, "IOException on url: " + rLog.url + " and file: " + loc);
							Logger.e(LOGTAG, e.getMessage(), e);
							// Other IO errors are not retried
							break;
						}
						finally {
							// Runs on every attempt, successful ones included, and resets conn and
							// in so the next attempt starts with fresh handles.
							if (conn != null) {
								conn.disconnect();
							}
							if (in != null) {
								try {
									in.close();
								}
								catch (IOException e) {
									Logger.w(LOGTAG, "Error closing input stream", e);
								}
							}
							conn = null;
							in = null;
						}
					}
					// A file that fails every attempt still counts toward progress; the run then
					// reports the failure.
					if (!success) {
						Logger.w(LOGTAG, "Aborted downloading of: " + loc);
					}
				}
				catch (MalformedURLException e) {
					Logger.e(LOGTAG, "Malformed URL: " + rLog.url + ", file: " + loc, e);
					Logger.e(LOGTAG, "**Aborting update Process**");
					return false;
				}
			}
			else {
				filesToDelete.add(loc);
			}
			


			// Counted alike for entries that were downloaded, failed or marked for deletion, so
			// progress reaches totalFiles once the loop completes.
			nFiles++;
			this.publishProgress(nFiles);
		}

		// A forced run removes every file from the last local scan, using the same root-relative
		// keys; a normal run only removes files the remote log no longer lists.
		if (forced && totalFiles > 0) {
			for (String fname : ch.getLocalLogs().keySet()) {
				File f = new File(ch.getRoot(), fname);
				if (!f.delete()) {
					Logger.e(LOGTAG, "Error deleting file: " + f.getPath());
				}
			}
		}
		else if (!filesToDelete.isEmpty()) {
			for (String loc: filesToDelete) {
				File f = new File(ch.getRoot(), loc);
				if (!f.delete()) {
					Logger.e(LOGTAG, "Error deleting file: " + f.getPath());
				}
			}
		}

		boolean result = true;

		// This second pass moves staged files into the root; entries marked null were already
		// deleted above and are skipped here.
		for (String loc : files.keySet()) {
			File temp = new File(updateFolder, loc);
			File f = new File(root, loc);
			File path = f.getParentFile();

			if (!path.exists()) {
				Logger.v(LOGTAG, "Creating directory: " + path.toString());
				path.mkdirs();
			}
			if (files.get(loc) != null) {
				if (temp.exists()) {
					// The existing file is removed before renameTo so the move has no target in
					// the way.
					f.delete();
					if (!temp.renameTo(f)) {
						Logger.e(LOGTAG, "Error renaming temporary file: " + loc);
						result = false;
					}
				}
				else {
					// The download failed: the cached file stays and the run reports the failure
					result = false;
				}
			}
		}

		// Delete the update folder as it is no longer needed
		deleteDir(updateFolder);

		// Rescans the root so localLogs holds the new files and their server dates before the next
		// expiry check.
		ch.reparseLocal();

		return result;
	}

	abstract protected void onPostExecute(Boolean result);

	@Override
	protected void onCancelled() {
		super.onCancelled();
		cleanUp();
	}

	/**
	 * Removes a file or directory tree depth first, since File.delete cannot remove a directory
	 * that still has children; listFiles returns null for a plain file or a missing path, which is
	 * then deleted directly or left as is.
	 */
	public static void deleteDir(File f) {
		File[] files = f.listFiles();
		if (files == null) {
			f.delete();
		}
		else {
			for (File file : files) {
				deleteDir(file);
			}
			f.delete();
		}
	}
	
	/**
	 * Drops the Context reference when the task is cancelled.
	 */
	protected void cleanUp() {
		context = null;
	}
}
