package cz.calrafen.findyourphone.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over a cursor: one page a row, made by newView and filled by bindView with the
 * cursor at that row.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {

    protected Context mContext;
    private Cursor mCursor;

    /**
     * The flags are those of CursorAdapter; the callers pass 0, so no content observer is held.
     */
    public CursorPagerAdapter(Context context, Cursor c, int flags) {
        mContext = context;
        mCursor = c;
    }

    public abstract View newView(Context context, Cursor cursor);

    public abstract void bindView(View view, Context context, Cursor cursor);

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one, unclosed; null when the cursor is the same.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mCursor.moveToPosition(position);
        View view = newView(mContext, mCursor);
        bindView(view, mContext, mCursor);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // The rows may have changed with the cursor, so every page is made again.
        return POSITION_NONE;
    }
}
