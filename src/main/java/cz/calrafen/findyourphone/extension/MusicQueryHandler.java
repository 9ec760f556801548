package cz.calrafen.findyourphone.extension;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;

import cz.calrafen.findyourphone.data.SongData;

import java.util.ArrayList;

/**
 * Queries the media store off the main thread and hands the tracks to the song list.
 */
public class MusicQueryHandler extends AsyncQueryHandler {

	private ControlExtensionActivityMain mControl;

	public MusicQueryHandler(final ContentResolver cr, final ControlExtensionActivityMain control) {
		super(cr);
		mControl = control;
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
		final ArrayList<SongData> data = new ArrayList<SongData>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final SongData sd = new SongData();
				sd.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE)));
				sd.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ARTIST)));
				sd.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ALBUM)));
				sd.setPath(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.DATA)));
				// A song started from the watch opens the alarm screen on the phone.
				sd.setShowAlarmActivity(true);
				data.add(sd);
			}
			cursor.close();
		}
		mControl.onQueryComplete(data.size(), data);
	}
}
