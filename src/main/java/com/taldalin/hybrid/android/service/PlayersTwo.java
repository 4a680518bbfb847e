/*
 * Plays an audio file through one reused MediaPlayer, either once or looping. Both play methods
 * stop any current playback, reset the player, set the path and prepare asynchronously. The
 * prepared listener starts playback and installs a completion listener that either releases the
 * player or rewinds and restarts it. stop() stops and releases the player and clears the field, so
 * the next play call creates a new one.
 */
package com.taldalin.hybrid.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class PlayersTwo {

	private static final String TAG = PlayersTwo.class.getName();

	public MediaPlayer sp;

	//播放一次
	public void playByPathOnce(final Context context, String path) {
		if (sp == null) {
			sp = new MediaPlayer();
		}
		if (sp.isPlaying()) {
			sp.stop();
		}
		// reset() returns a used player to the idle state, which setDataSource requires.
		sp.reset();
		try {
			sp.setDataSource(path);
			sp.prepareAsync();
			sp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					sp.start();
					sp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mediaPlayer) {
							if (sp.isPlaying()) {
								sp.stop();
							}
							sp.release();
							// Clearing the field makes the next call create a new player instead
							// of using the released one.
							sp = null;
						}
					});
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "playByPathOnce: ", e);
		}
	}

//循环播放
public void playByPath(Context context, String path) {
	if (sp == null) {
		sp = new MediaPlayer();
	}
	if (sp.isPlaying()) {
		sp.stop();
	}
	sp.reset();
	sp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			// Returning true keeps the completion listener from restarting a player in the error state.
			return true;
		}
	});
	try {
		sp.setDataSource(path);
		sp.prepareAsync();
		sp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				sp.start();
				sp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaPlayer) {
						sp.seekTo(0);
						sp.start();
					}
				});
			}
		});
	} catch (Exception e) {
		Log.e(TAG, "playByPathOnce: ", e);
	}
}

	public void stop() {
		try {
			if (sp != null) {
				sp.stop();
				sp.release();
			}
			sp = null;
		} catch (Exception e) {
			Log.e(TAG, "stop: ", e);
			// If stop() throws, the player is still released and cleared.
			sp.release();
			sp = null;
		}
	}
}
