/*
 * Tracks two views of a cache directory, both keyed by root-relative path. localLogs holds the
 * last-modified time of each file found by scanning the root. remoteLogs holds the URL and server
 * date of each path added through setRemoteLog. expiredFiles compares the two to decide what to
 * download or delete, writeToFile stores a stream with the server date as its modification time,
 * and reparseLocal rescans after files change so the next comparison sees them.
 */
package com.priletro.appnotch.app40_viewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

public class CacheHandler {

	private static final String LOGTAG = "CacheHandler";

	/**
	 * Keyed by the localPath given to setRemoteLog; these keys must take the same form as
	 * localLogs keys, leading separator included, for expiredFiles to pair them.
	 */
	private HashMap<String, RemoteLog> remoteLogs = new HashMap<String, RemoteLog>();
	private HashMap<String, Long> localLogs = new HashMap<String, Long>();
	private File root;

	public CacheHandler(File root) {
		if (!root.isDirectory()) {
			throw new IllegalArgumentException("root must be a directory");
		}
		this.root = root;
		if (!root.exists()) {
			try {
				root.createNewFile();
				root.mkdirs();
			}
			catch (IOException e) {
				Logger.e(LOGTAG, "Unable to create root directory: " + root.getName(), e);
			}
		}
		parseDir(root);
	}

	/**
	 * Recurses into subfolders and stores each file under its path minus the root prefix: root /r
	 * and file /r/a/b.html give the key /a/b.html.
	 */
	private void parseDir(File dir) {
		String rootPath = root.getPath();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				parseDir(f);
			}
			else if (f.isFile()) {
				String path = f.getPath();
				if (path.startsWith(rootPath)) {
					path = path.substring(rootPath.length());
				}
				localLogs.put(path, f.lastModified());
			}
		}
	}

	public CacheHandler(String rootPath) {
		this(new File(rootPath));
	}

	public void reparseLocal() {
		localLogs = new HashMap<String, Long>();
		parseDir(root);
	}

	public void setRemoteLog(String url, String date, String localPath) {
		if (!isInsideRoot(localPath)) {
			Logger.w(LOGTAG, "Ignoring remote log with path outside cache: " + localPath);
			return;
		}
		long d = parseDate(date);
		remoteLogs.put(localPath, new RemoteLog(url, d));
	}

	/**
	 * Both paths are resolved canonically so ".." segments are followed; adding a separator to the
	 * base keeps a sibling such as /r2/x from matching root /r.
	 */
	private boolean isInsideRoot(String localPath) {
		if (localPath == null) {
			return false;
		}
		try {
			String base = root.getCanonicalPath();
			String target = new File(root, localPath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			Logger.w(LOGTAG, "Unable to resolve path: " + localPath, e);
			return false;
		}
	}

	/**
	 * Returns 0 for any other shape, and writeToFile later stores that as a zero timestamp; a
	 * non-numeric body between the markers throws NumberFormatException. Example: "/Date(1500)/"
	 * yields 1500.
	 */
	private long parseDate(String strDate) {
		// Expects date in format: /Date(UNIXTIMEMILLIS)/
		// returns unix time in milliseconds
		long res = 0;
		if (strDate.startsWith("/Date(") && strDate.endsWith(")/")) {
			String temp = strDate.substring(6, strDate.length() - 2);
			res = Long.parseLong(temp);
		}
		else {
			Logger.w(LOGTAG, "Unable to parse date: " + strDate);
		}
		return res;
	}

	/**
	 * Returns an empty map when no remote log is loaded. A local path with no remote entry maps to
	 * null, meaning delete. A remote date strictly newer than the local time (200 against 100)
	 * maps to its remote log, as does a path only known remotely; equal dates are left out.
	 */
	public HashMap<String, RemoteLog> expiredFiles() {
		HashMap<String, RemoteLog> res = new HashMap<String, RemoteLog>();
		if (!remoteLogs.isEmpty()) {
			for (String loc : localLogs.keySet()) {
				if (!remoteLogs.containsKey(loc)) {
					res.put(loc, null);
				}
				else {
					long locDate = localLogs.get(loc), rDate;
					RemoteLog rLog = remoteLogs.get(loc);
					rDate = rLog.date;
					if (rDate > locDate) {
						res.put(loc, rLog);
					}
				}
			}
			for (String loc : remoteLogs.keySet()) {
				if (!localLogs.containsKey(loc)) {
					res.put(loc, remoteLogs.get(loc));
				}
			}
		}
		return res;
	}

	public void writeToFile(File file, InputStream in, long timestamp, long size) throws IOException {

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		FileOutputStream outStream = null;
		FileChannel outChan = null;
		ReadableByteChannel inChan = null;

		try {
			outStream = new FileOutputStream(file);
			outChan = outStream.getChannel();
			inChan = Channels.newChannel(in);

			long transferSize;
			long curPos = 0;
			// Each transferFrom moves at most size bytes at curPos, so a 25000-byte body with size
			// 10240 takes calls of 10240, 10240 and 4520 before a zero return ends the loop.
			do {
				transferSize = outChan.transferFrom(inChan, curPos, size);
				curPos += transferSize;
			}
			while (transferSize > 0); // Terminate if nothing was transferred
			// expiredFiles later compares this modification time against the server date.
			if (timestamp > 0) {
				file.setLastModified(timestamp);
			}
			else {
				// Indicate the the file as an invalid timestamp as it will not match a proper timestamp from the server
				file.setLastModified(0L);
			}
		}
		catch (ClosedByInterruptException e) {
			// An interrupt is logged and not rethrown, so the method returns normally without the
			// timestamp step.
			Logger.i(LOGTAG, file.getName() + " could not be downloaded as an interrupt exception occurred");
		}
		catch (IOException e) {
			Logger.e(LOGTAG, "Error with FileOutputStream for " + file.getName() + " aborting", e);
			throw e;
		}
		finally {
			if (outChan != null) {
				outChan.close();
			}
			if (inChan != null) {
				inChan.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	/**
	 * Uses a 10240-byte chunk size, the same estimate updateData falls back to when no content
	 * length is known.
	 */
	public void writeToFile(File file, InputStream in, long timeStamp) throws IOException {
		writeToFile(file, in, timeStamp, 10240);
	}

	
	
	public File getRoot() {
		return root;
	}

	/**
	 * Returns the live map, so callers see later setRemoteLog calls; clearRemoteLogs swaps in a
	 * new map and leaves earlier references holding the old entries.
	 */
	public HashMap<String, RemoteLog> getRemoteLogs() {
		return remoteLogs;
	}
	
	public HashMap<String, Long> getLocalLogs() {
		return localLogs;
	}
	
	public void clearRemoteLogs() {
		remoteLogs = new HashMap<String, RemoteLog>();
	}

	/**
	 * equals needs both URL and date to match while hashCode uses only the URL, so equal objects
	 * always share a hash.
	 */
	public class RemoteLog {
		public String url = null;
		public long date = -1;

		public RemoteLog(String url, long date) {
			this.url = url;
			this.date = date;
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof RemoteLog)) return false;
			RemoteLog r = (RemoteLog) other;
			return (url.equals(r.url) && date == r.date);
		}
	}


}
