/*
 * Wraps one MediaPlayer and turns its prepared, completion and error callbacks, together with the
 * play, pause, resume and release commands, into abstract hooks for a subclass. play picks a file
 * path, resets the player and prepares it asynchronously; onPrepared then starts playback and
 * reports through the play hook. The current SongData is kept so that its playing flag follows the
 * player, and it is cleared on release or completion. After release the player field is null, so
 * the isMediaPlayer checks make pause, resume and release do nothing.
 */
package cz.calrafen.findyourphone.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;

import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.data.SongData;

import java.io.IOException;

public abstract class MediaPlayerConroller implements OnPreparedListener,
		OnErrorListener, OnCompletionListener {

	private MediaPlayer mediaPlayer;
	private SongData mSongData;
	/**
	 * Position in milliseconds that pause saves and resume seeks to; it is 0 until the first
	 * pause, so an earlier resume seeks to the start.
	 */
	private int currentPosition;
	private Context mContext;

	public MediaPlayerConroller(Context context, MediaPlayer mp) {
		mediaPlayer = mp;
		mContext = context;
		// The seek-complete listener is not registered here; resume installs it.
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
	}

	/**
	 * Description This method is used for playing songs either by song data
	 * object or by setting files url
	 * 
	 * @param songData
	 *            - Object SongDta - use this object when playing music from
	 *            list
	 * @return true if the preparation of the song was started
	 */
	public boolean play(SongData songData) {

		// The configured custom song from settings is the default, so play(null) plays that file.
		String songFilePath = SettingsPreferences.getInstance(mContext)
				.getUrlCustomSong();

		if (songData != null && songData.getPath() != null) {
			songFilePath = songData.getPath();
		}

		// Stored even when null, so a settings-based playback has no SongData whose flag can be
		// updated.
		mSongData = songData;

		try {
			preparing();
			// reset returns the player to the idle state, so setDataSource is allowed whatever the
			// previous state was.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(songFilePath);
			// Returns true as soon as preparation begins; playback actually starts later in
			// onPrepared.
			mediaPlayer.prepareAsync(); // prepare async to not block main
										// thread
			return true;
		} catch (IllegalArgumentException e) {
			error();
			e.printStackTrace();
		} catch (SecurityException e) {
			error();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			error();
			e.printStackTrace();
		} catch (IOException e) {
			error();
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Description This method is used for pausing music
	 */
	public void pause() {
		// Only acts while playing, so a second pause keeps the saved position and does not call
		// paused again.
		if (isMediaPlayer() && mediaPlayer.isPlaying()) {
			currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			if (mSongData != null) {
				mSongData.setPlaying(false);
			}
			paused();
		}
	}

	/**
	 * Description This method is used for resuming music
	 */
	public void resume() {
		if (isMediaPlayer()) {
			// start is deferred to the seek-complete callback so that playback resumes from the
			// saved point.
			mediaPlayer.seekTo(currentPosition);
			mediaPlayer
					.setOnSeekCompleteListener(new OnSeekCompleteListener() {

						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mediaPlayer.start();
							if (mSongData != null) {
								mSongData.setPlaying(true);
							}
							play();
						}
					});
		}
	}

	/**
	 * Description This method is used for stopping music
	 */
	public void release() {

		if (mSongData != null) {
			mSongData.setPlaying(false);
		}
		mSongData = null;

		if (isMediaPlayer()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// The stopped hook only runs when a player existed, and nulling the field makes later
			// isMediaPlayer checks false.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			stopped();
		}
	}

	public boolean isMediaPlayer() {
		return mediaPlayer != null;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error();
		// Returning false makes MediaPlayer also call onCompletion, so complete follows error.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		if (mSongData != null) {
			mSongData.setPlaying(true);
		}
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resetting leaves the player idle for the next play, and clearing mSongData makes
		// getSongData return null after a natural end.
		mediaPlayer.reset();
		if (mSongData != null) {
			mSongData.setPlaying(false);
		}
		mSongData = null;
		complete();
	}

	public SongData getSongData() {
		return mSongData;
	}

	public abstract void preparing();

	public abstract void play();

	public abstract void paused();

	public abstract void stopped();

	public abstract void complete();

	public abstract void error();

}
