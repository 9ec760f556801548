/*
 * Binds each row of an audio cursor to a pager page that shows artist, title and cover, with a
 * toggle that starts or stops MusicService for that track. The path stored through setCurrentSong
 * decides which page's toggle is checked at bind time. The click handler reads the same field to
 * choose between a stop intent and a play intent that carries a SongData. Helper methods move the
 * shared cursor to read a title or file path by position, or to find the position of a title.
 */
package cz.calrafen.findyourphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SongData;
import cz.calrafen.findyourphone.view.CursorPagerAdapter;
import cz.calrafen.findyourphone.view.util.ImageWorker;

public class TrackPagerAdapter extends CursorPagerAdapter {

	private ImageWorker mWorker;
	/**
	 * File path (DATA column) of the track treated as playing, or null for none; it is compared
	 * case-insensitively with each row's path.
	 */
	private String currentSong;

	public TrackPagerAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mWorker = new ImageWorker(context);
	}

	@Override
	public View newView(Context context, Cursor cursor) {
		return LayoutInflater.from(mContext).inflate(R.layout.pager_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ImageView thumbnail = (ImageView) view.findViewById(R.id.img_cover);
		ToggleButton btnPlay = (ToggleButton) view.findViewById(R.id.btn_cover_play_pause);
		TextView tvArtist = (TextView) view.findViewById(R.id.text_cover_title);
		TextView tvTrack = (TextView) view.findViewById(R.id.text_cover_subtitle);

		// getColumnIndexOrThrow throws if the cursor's projection lacks any of these four
		// MediaStore audio columns.
		String artist = cursor.getString(cursor
				.getColumnIndexOrThrow(AudioColumns.ARTIST));
		String track = cursor.getString(cursor
				.getColumnIndexOrThrow(AudioColumns.TITLE));
		String path = cursor.getString(cursor
				.getColumnIndexOrThrow(AudioColumns.DATA));
		String album = cursor.getString(cursor
				.getColumnIndexOrThrow(AudioColumns.ALBUM));

		tvArtist.setText(artist);
		tvTrack.setText(track);
		mWorker.loadBitmap(path, thumbnail);
		mWorker.setLoadingImage(R.drawable.img_cover_dummy1);
		
		// Set on every bind in both branches, so a reused page never keeps the checked state of
		// another track.
		if (currentSong != null && path.equalsIgnoreCase(currentSong)) {
			// highlight
			btnPlay.setChecked(true);
		} else {
			btnPlay.setChecked(false);
		}
		
		// The listener captures the values read at bind time, so it acts on this row even after
		// the shared cursor has moved elsewhere.
		btnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// currentSong is read at click time and only changes through setCurrentSong,
				// because sending an intent here does not update it.
				if (currentSong != null && path.equalsIgnoreCase(currentSong)) {
					// STOP SONG, current playing
					sendActionStop();
					((ToggleButton) v).setChecked(false);
				} else {
					// PLAYING SONG
					SongData sd = new SongData();
					sd.setAlbum(album);
					sd.setArtist(artist);
					sd.setPath(path);
					sd.setShowAlarmActivity(false);
					sd.setTitle(track);
					sendActionPlay(sd);
					((ToggleButton) v).setChecked(true);
				}
			}
		});
	}

	private void sendActionPlay(SongData sd) {
		Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_MUSIC_PLAY);
		i.putExtra(Constants.KEY_MUSIC_TRACK_OBJECT, sd);
		// The intent's action tells MusicService whether to play or stop; only the play action
		// carries the SongData extra.
		mContext.startService(i);
	}

	private void sendActionStop() {
		Intent i = new Intent(mContext, MusicService.class);
		i.setAction(Constants.ACTION_MUSIC_STOP);
		mContext.startService(i);
	}
	
	public void setCurrentSong(String currentSong) {
		this.currentSong = currentSong;
	}

	public String getTrackName(int item) {
		Cursor cursor = getCursor();
		// item must lie between 0 and count minus 1, otherwise the cursor has no valid row for
		// getString. The shared cursor stays on that row afterwards.
		cursor.moveToPosition(item);
		return cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE));
	}

	public String getTrackUrl(int item) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(item);
		return cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.DATA));
	}

	/**
	 * Scans from the first row and returns the first case-insensitive title match; it returns 0
	 * when track is null, the cursor is empty or nothing matches.
	 */
	public int getPosition(String track) {
		int pos = 0;
		if (track != null) {
			Cursor cursor = getCursor();
			if (cursor.moveToFirst()) {
				// Moves the shared cursor, so after the loop it sits on the match or past the last
				// row.
				while(!cursor.isAfterLast()){
					String title = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE));
					if (title.equalsIgnoreCase(track)) {
						pos = cursor.getPosition();
						break;
					}
					cursor.moveToNext();
				}
			}
		}
		return pos;
	}
}
