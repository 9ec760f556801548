/*
 * Feeds a Spinner whose closed view is a swipeable header pager of artist titles and whose
 * drop-down rows show an artist name with a cover image loaded from the item's path. The spinner
 * rows and the inner HeaderAdapter both read the same mData list, so a setData call changes the
 * list both of them read. Each closed view's pager is moved to the selected index and given the
 * spinner and a forwarded page-change listener. Its button reopens the spinner through
 * performClick. getPosition maps an artist name back to a row index for selection.
 */
package cz.calrafen.findyourphone.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.data.SpinnerItem;
import cz.calrafen.findyourphone.view.InterceptViewPager;
import cz.calrafen.findyourphone.view.util.ImageWorker;

import java.util.ArrayList;

public class SpinnerAdapter extends BaseAdapter implements OnClickListener {

	private Context mContext;
	private ArrayList<SpinnerItem> mData;
	/**
	 * Created lazily on the first getView call and then shared by every header pager, so all
	 * closed-state pagers page over the same mData.
	 */
	private HeaderAdapter mAdapter;
	private Spinner mSpinner;
	private ImageWorker mWorker;
	/**
	 * Handed to each header pager inside getView, so views that are already built only receive a
	 * newly set listener when getView binds them again.
	 */
	private OnPageChangeListener mOnPageChangeListener;

	public SpinnerAdapter(Context context, Spinner spinnerPager,
			ArrayList<SpinnerItem> data) {

		mContext = context;
		mData = data;
		mSpinner = spinnerPager;
		mWorker = new ImageWorker(context);
		// Placeholder shown in a drop-down row while its image is still loading.
		mWorker.setLoadingImage(R.drawable.img_cover_dummy);

	}

	public void setData(ArrayList<SpinnerItem> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the spinner shows no rows instead of failing.
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		ViewHolderPager holder;

		// View-holder pattern: the findViewById lookups run once per inflated view, and the holder
		// is reused from the tag after that.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_drop_header, null);
			holder = new ViewHolderPager();
			holder.pager = (InterceptViewPager) v
					.findViewById(R.id.pager_header);
			holder.btnSpinner = (Button) v.findViewById(R.id.spinner_button);

			v.setTag(holder);
		} else {
			holder = (ViewHolderPager) v.getTag();
		}

		if (mAdapter == null)
			mAdapter = new HeaderAdapter();

		holder.pager.setAdapter(mAdapter);
		// position is the spinner's selected row, so the pager shows that row's page; for example,
		// selection 2 shows the third artist's title.
		holder.pager.setCurrentItem(position);
		holder.pager.setSpinner(mSpinner);
		holder.pager.setForwardedOnPageChangeListener(mOnPageChangeListener);

		// The adapter itself is the listener, and onClick dispatches on the view id.
		holder.btnSpinner.setOnClickListener(this);

		return v;

	}

	@Override
	public View getDropDownView(int position, View v, ViewGroup parent) {

		ViewHolder holder;

		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_drop_normal, null);
			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.drop_item_text);
			holder.image = (ImageView) v.findViewById(R.id.drop_item_image);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The drop-down only asks for positions below getCount, so mData is non-empty here.
		SpinnerItem item = mData.get(position);
		holder.title.setText(item.getArtist());
		mWorker.loadBitmap(item.getPath(), holder.image);

		return v;
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		mOnPageChangeListener = onPageChangeListener;
	}

	private class HeaderAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Same null guard as the spinner count, so page index and spinner row index line up
			// one to one.
			return (mData != null) ? mData.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its inflated view, so identity comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = LayoutInflater.from(mContext).inflate(
					R.layout.item_list_drop_title, null);
			TextView tv = (TextView) view.findViewById(R.id.drop_item_title);
			tv.setText(mData.get(position).getArtist());

			// The returned view becomes the key that is later passed to isViewFromObject and
			// destroyItem.
			container.addView(view, 0);
			return view;
		}
	}

	static class ViewHolderPager {
		InterceptViewPager pager;
		Button btnSpinner;
	}

	static class ViewHolder {
		TextView title;
		ImageView image;
	}

	@Override
	public void onClick(View v) {
		// Only spinner_button is handled, and clicks from any other id are ignored.
		switch (v.getId()) {
		case R.id.spinner_button:
			mSpinner.performClick();
			break;
		}
	}

	/**
	 * Case-insensitive linear search that returns the first matching index; it returns 0 when
	 * artist or the list is null or nothing matches, so 0 is also the fallback. Example: artists
	 * Muse and ABBA with input abba give 1.
	 */
	public int getPosition(String artist) {
		int position = 0;
		if (artist == null || mData == null) {
			return position;
		}
		for (SpinnerItem item : mData) {
			if (item.getArtist().equalsIgnoreCase(artist)) {
				position = mData.indexOf(item);
				break;
			}
		}
		return position;
	}

}
