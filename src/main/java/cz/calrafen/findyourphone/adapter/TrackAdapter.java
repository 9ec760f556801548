/*
 * Binds media-store audio rows to the platform's two-line list item: newView inflates an empty
 * row, then bindView fills the first line with the row's TITLE and the second with its ARTIST.
 */
package cz.calrafen.findyourphone.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Rows of the track list in the sliding panel: each track's title and artist.
 */
public class TrackAdapter extends CursorAdapter {

	public TrackAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_2, parent, false);
	}

	/**
	 * Reads both columns by name at the cursor's current row. getColumnIndexOrThrow throws
	 * IllegalArgumentException if the cursor's projection lacks TITLE or ARTIST.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor
				.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE)));
		((TextView) view.findViewById(android.R.id.text2)).setText(cursor
				.getString(cursor.getColumnIndexOrThrow(AudioColumns.ARTIST)));
	}
}
