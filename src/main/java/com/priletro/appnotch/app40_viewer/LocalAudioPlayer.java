/*
 * Plays one local file through a MediaPlayer that is prepared synchronously in the constructor,
 * with a MediaController anchored to the web view that drives playback through this object's
 * MediaPlayerControl methods. The prepared flag guards the calls that need a ready player, so a
 * file that fails to open leaves playback inert. destroy must come last, because it releases the
 * player.
 */
package com.priletro.appnotch.app40_viewer;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.File;
import java.io.IOException;

/**
 * Plays a local audio file with playback controls shown over the page.
 */
public class LocalAudioPlayer implements MediaController.MediaPlayerControl {
	private static final String LOGTAG = "LocalAudioPlayer";

	private MediaPlayer player = new MediaPlayer();
	private MediaController controller;
	private boolean prepared = false;

	public LocalAudioPlayer(WebViewShell webview, File file) {
		controller = new MediaController(webview.getContext());
		controller.setMediaPlayer(this);
		controller.setAnchorView(webview);
		try {
			player.setDataSource(file.getPath());
			// Blocks until the file is ready; an IOException leaves prepared false.
			player.prepare();
			prepared = true;
		} catch (IOException e) {
			Logger.e(LOGTAG, "Unable to open audio file: " + file.getPath(), e);
		}
	}

	public void start() {
		if (prepared)
			player.start();
	}

	public void show() {
		// A timeout of 0 keeps the controls up until hide is called.
		controller.show(0);
	}

	public boolean isShowing() {
		return controller.isShowing();
	}

	public void pause() {
		if (prepared && player.isPlaying())
			player.pause();
	}

	/** Stops playback, releases the player and hides the controls */
	public void destroy() {
		controller.hide();
		if (prepared)
			player.stop();
		// Released whether or not preparation succeeded.
		player.release();
		prepared = false;
	}

	@Override public int getDuration() { return prepared ? player.getDuration() : 0; }
	@Override public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }
	@Override public void seekTo(int pos) { if (prepared) player.seekTo(pos); }
	@Override public boolean isPlaying() { return prepared && player.isPlaying(); }
	/**
	 * A local file counts as fully buffered.
	 */
	@Override public int getBufferPercentage() { return 100; }
	@Override public boolean canPause() { return true; }
	@Override public boolean canSeekBackward() { return true; }
	@Override public boolean canSeekForward() { return true; }
	@Override public int getAudioSessionId() { return player.getAudioSessionId(); }
}
