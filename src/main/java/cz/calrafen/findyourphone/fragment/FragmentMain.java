/*
 * Shows the device's music tracks, filtered by artist, in a sliding panel that holds both a
 * page-per-track pager and a list, and lets the user mark the shown track as the custom default
 * song. Setup in onViewCreated starts the artist loader; its rows become spinner items, and
 * picking a spinner item restarts the track loader with an optional artist filter. Track results
 * feed both adapters from one cursor and restore the last viewed track. SettingsPreferences holds
 * the shared state: last artist, last track and the custom song URL. A bound MusicService reports
 * playback changes so the pager adapter can receive the playing song's path.
 */
package cz.calrafen.findyourphone.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.adapter.SpinnerAdapter;
import cz.calrafen.findyourphone.adapter.TrackAdapter;
import cz.calrafen.findyourphone.adapter.TrackPagerAdapter;
import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.data.SpinnerItem;
import cz.calrafen.findyourphone.impl.MusicPlayerListener;
import cz.calrafen.findyourphone.impl.OnButtonClickListener;

import java.util.ArrayList;

public class FragmentMain extends Fragment implements OnClickListener,
        LoaderCallbacks<Cursor>, ServiceConnection, MusicPlayerListener {

    /**
     * Loader id for the artist query; it must differ from LOADER_TRACKS because onCreateLoader,
     * onLoadFinished and onLoaderReset branch on the id.
     */
    private static final int LOADER_ARISTS = 10;
    private static final int LOADER_TRACKS = 11;

    /**
     * The host activity, set in onAttach; the volume button click is forwarded to it.
     */
    private OnButtonClickListener mListener;

    private SpinnerAdapter mSpinnerAdapter;

    private ViewPager mPager;
    /**
     * Created on the first track load and reused afterwards, so every use before then checks it
     * for null.
     */
    private TrackPagerAdapter mAdapter;

    private TrackAdapter mListTrackAdapter;
    private ListView mListView;

    /**
     * Set in onServiceConnected and cleared by disconnect; it is only read from isPlaying, which
     * the service calls after it has been connected.
     */
    private MusicService service;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails fast here, so a host activity without the interface is reported at
            // attach time rather than on the first volume click.
            mListener = (OnButtonClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding through the application context ties the connection to the application rather
        // than the activity; onDestroy must unbind through the same context. BIND_AUTO_CREATE
        // starts the service if it is not running.
        getActivity().getApplicationContext().bindService(
                new Intent(getActivity(), MusicService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        getActivity().getApplicationContext().unbindService(this);
        // Android does not call onServiceDisconnected after an explicit unbind, so the reference
        // is dropped here by hand.
        this.disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        this.service = null;
    }

    // This event is triggered soon after onCreateView().
    // Any view setup should occur here. E.g., view lookups and attaching view
    // listeners.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager)view.findViewById(R.id.pager_tracks);
        mListView = (ListView)view.findViewById(R.id.listView_tracks);

        // Only the artist query starts here; the track query is started from the spinner's
        // selection listener.
        getLoaderManager().initLoader(LOADER_ARISTS, null, this);

        // Passing null only creates and attaches the empty spinner adapter; it is filled once the
        // artist query finishes.
        initSpinnerAdapter(view, null);
        final SlidingUpPanelLayout layout = (SlidingUpPanelLayout)view.findViewById(R.id.sliding_layout);
        layout.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }
            @Override
            public void onPanelExpanded(View panel) {
            }
            @Override
            public void onPanelCollapsed(View panel) {
            }
            @Override
            public void onPanelAnchored(View panel) {
            }
        });

        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows and pager pages come from the same cursor, so a list position is also
                // a valid page index.
                mPager.setCurrentItem(position);
                layout.collapsePane();
            }
        });
        mPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                SettingsPreferences sp = SettingsPreferences.getInstance(getActivity());
                // The track name is saved so the next track load can reopen this page.
                sp.setLastSelectedTrack(mAdapter.getTrackName(position));
                updatePageCount(position + 1, mAdapter.getCount());

                ToggleButton btnAsDefault = (ToggleButton)getView().findViewById(R.id.btn_setup_to_default);
                // The toggle shows whether this page's URL matches the saved custom song, compared
                // without regard to case, so it stays correct while the user swipes.
                if (mAdapter.getTrackUrl(position).equalsIgnoreCase(sp.getUrlCustomSong())) {
                    btnAsDefault.setChecked(true);
                } else {
                    btnAsDefault.setChecked(false);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ToggleButton btnAsDefault = (ToggleButton)view.findViewById(R.id.btn_setup_to_default);
        Button btnVolume = (Button)view.findViewById(R.id.btn_volume);

        ImageView btnColapse = (ImageView)view.findViewById(R.id.btn_collapse);
        // All three buttons share this fragment's onClick, which tells them apart by view id.
        btnColapse.setOnClickListener(this);
        btnAsDefault.setOnClickListener(this);
        btnVolume.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_collapse:
                SlidingUpPanelLayout layout = (SlidingUpPanelLayout)getView().findViewById(R.id.sliding_layout);
                // The button toggles the panel: collapse when expanded, otherwise expand.
                if (layout.isExpanded()) {
                    layout.collapsePane();
                } else {
                    layout.expandPane();
                }
                break;
            case R.id.btn_volume:
                if (mListener != null) {
                    mListener.onClick(view);
                }
                break;
            case R.id.btn_setup_to_default:
                SettingsPreferences sp = SettingsPreferences.getInstance(getActivity());
                // The guard covers a click before the first track load, when there is no adapter
                // yet and nothing is saved.
                if (mAdapter != null) {
                    sp.setUrlCustomSong(mAdapter.getTrackUrl(mPager.getCurrentItem()));
                }
                break;
            default:
                break;
        }
    }

    /*************************** SPINNER ***********************************/

    private void initSpinnerAdapter(View view, ArrayList<SpinnerItem> data) {
        // Called once with null from onViewCreated and again with artist data from onLoadFinished;
        // the adapter is only created the first time.
        Spinner spinner = (Spinner)view.findViewById(R.id.spinner_artist);

        if (mSpinnerAdapter == null) {
            mSpinnerAdapter = new SpinnerAdapter(getActivity(), spinner, null);
            spinner.setAdapter(mSpinnerAdapter);
        }

        if (data != null) {
            mSpinnerAdapter.setData(data);
            // Restores the saved artist; getPosition on the custom adapter maps the name to its
            // spinner index.
            int position = mSpinnerAdapter.getPosition(SettingsPreferences
                    .getInstance(getActivity()).getLastSelectedArtist());
            spinner.setSelection(position);
        }

        // The listener is attached again on each call and replaces the previous one.
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItem item = (SpinnerItem)parent.getAdapter().getItem(position);

                // The first item stands for all artists, so no filter is passed
                Bundle args = null;
                if (position > 0) {
                    args = new Bundle();
                    args.putString(Constants.KEY_LOADER_ARTIST_NAME, item.getArtist());
                }

                // Restart rather than init, so a new artist filter replaces the previous track
                // query. A null bundle loads every track.
                getLoaderManager().restartLoader(LOADER_TRACKS, args,
                        FragmentMain.this);

                // Saving the artist name lets the next artist load restore this selection.
                SettingsPreferences.getInstance(getActivity())
                        .setLastSelectedArtist(item.getArtist());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter reports page changes, which are held until scrolling goes idle and then
        // applied to the spinner, so the selection and its track reload happen once per swipe, not
        // per intermediate page.
        mSpinnerAdapter.setOnPageChangeListener(new OnPageChangeListener() {
            int newPosition;
            @Override
            public void onPageSelected(int position) {
                newPosition = position;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        spinner.setSelection(newPosition);
                        break;
                }
            }
        });
    }

    /**************************** LOADER ***********************************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Every query keeps only rows the media store flags as music.
        String where = Media.IS_MUSIC + " > 0 ";
        switch (id) {
            case LOADER_ARISTS:
                final String order = MediaStore.Audio.Artists.ARTIST
                        + " COLLATE NOCASE";
                loader = new CursorLoader(getActivity(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        where, null, order);
                break;
            case LOADER_TRACKS:
                if (args != null) {
                    where += " AND " + Media.ARTIST + " = "
                            + DatabaseUtils.sqlEscapeString(args.getString(Constants.KEY_LOADER_ARTIST_NAME));
                }
                loader = new CursorLoader(getActivity(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        where, null, null);
                break;
        }
        // An id other than the two loader ids returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ARISTS:
                // Zero rows hides the controls and shows the empty layout.
                handleViewsWhenEmpty(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);

                // Rows are sorted by artist, so one item is added per run of equal artists
                ArrayList<SpinnerItem> artists = new ArrayList<SpinnerItem>();
                // When there are no rows the spinner keeps its current items and nothing is added.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // An empty string marks the first row, which always starts a new artist
                        // item.
                        String previousArtist = "";
                        if (!cursor.isFirst()) {
                            // The cursor steps back one row to read the previous artist, then
                            // steps forward again so the reads below use the current row.
                            cursor.moveToPrevious();
                            previousArtist = cursor.getString(cursor
                                    .getColumnIndexOrThrow(Media.ARTIST));
                            cursor.moveToNext();
                        }

                        String artist = cursor.getString(cursor
                                .getColumnIndexOrThrow(Media.ARTIST));
                        String path = cursor.getString(cursor
                                .getColumnIndexOrThrow(Media.DATA));
                        // Example: rows "Abba", "ABBA", "Queen" give two items, "Abba" with its
                        // first path and "Queen"; the second row matches the previous one ignoring
                        // case and is skipped.
                        if (previousArtist.isEmpty()
                                || !artist.equalsIgnoreCase(previousArtist)) {
                            SpinnerItem si = new SpinnerItem();
                            si.setArtist(artist);
                            si.setPath(path);
                            artists.add(si);
                        }
                        cursor.moveToNext();
                    }

                    // The all-artists item goes in at index 0 with no path, which is why the
                    // spinner listener only filters for positions above 0.
                    SpinnerItem si = new SpinnerItem();
                    si.setArtist(getResources().getString(R.string.all_artist));
                    artists.add(0, si);

                    initSpinnerAdapter(getView(), artists);
                }
                break;
            case LOADER_TRACKS:
                handleViewsWhenEmpty(cursor.getCount() > 0 ? View.VISIBLE
                        : View.GONE);

                // The pager and the list are given the same cursor, so their positions stay
                // aligned.
                intTrackAdapter(cursor);
                intListTrackAdapter(cursor);

                // Reopens the page of the last selected track by its saved name.
                int position = mAdapter.getPosition(SettingsPreferences
                        .getInstance(getActivity()).getLastSelectedTrack());
                mPager.setCurrentItem(position);
                mListView.setSelection(position);
                // Positions are zero-based and the label is one-based: position 0 of 12 tracks
                // shows "1 / 12".
                updatePageCount(position + 1, cursor.getCount());
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_TRACKS:
                // Only the track adapters hold cursors; artist data was copied into SpinnerItems,
                // so the artist loader needs nothing released.
                mAdapter.swapCursor(null);
                mListTrackAdapter.swapCursor(null);
                break;
        }
    }

    private void updatePageCount(int current, int total) {
        TextView tv = (TextView)getView().findViewById(R.id.pagecount);
        tv.setText(current + " / " + total);
    }

    /**
     * One visibility value drives every control, and the empty layout gets the opposite: GONE for
     * the controls makes the empty layout VISIBLE.
     */
    private void handleViewsWhenEmpty(int visibility) {
        TextView tv = (TextView)getView().findViewById(R.id.pagecount);
        ToggleButton btnAsDefault = (ToggleButton)getView().findViewById(R.id.btn_setup_to_default);
        Button btnVolume = (Button)getView().findViewById(R.id.btn_volume);

        tv.setVisibility(visibility);
        btnAsDefault.setVisibility(visibility);
        btnVolume.setVisibility(visibility);

        final Spinner spinner = (Spinner)getView().findViewById(R.id.spinner_artist);
        spinner.setVisibility(visibility);

        View includedLayout = getView().findViewById(R.id.include_pager_layout);
        includedLayout.setVisibility(visibility);

        View emptyLayout = getView().findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void moveToNext() {
        if (mPager != null && mAdapter != null) {
            final int count = mAdapter.getCount();
            final int currentPosition = mPager.getCurrentItem();
            if (currentPosition < count - 1) {
                mPager.setCurrentItem(currentPosition + 1);
            }
        }
    }

    private void moveToPrevious() {
        if (mPager != null && mAdapter != null) {
            final int currentPosition = mPager.getCurrentItem();
            if (currentPosition > 0) {
                mPager.setCurrentItem(currentPosition - 1);
            }
        }
    }

    /**
     * The first call creates the adapter, later calls swap in the new cursor; changeCursor on a
     * CursorAdapter-style class also closes the old cursor.
     */
    private void intTrackAdapter(Cursor cursor) {
        if (mAdapter == null) {
            mAdapter = new TrackPagerAdapter(getActivity(), cursor, 0);
        } else {
            mAdapter.changeCursor(cursor);
        }
        // Setting the adapter again makes the pager rebuild its pages for the new cursor.
        mPager.setAdapter(mAdapter);
    }

    private void intListTrackAdapter(Cursor cursor) {
        if (mListTrackAdapter == null) {
            mListTrackAdapter = new TrackAdapter(getActivity(), cursor, 0);
        } else {
            mListTrackAdapter.changeCursor(cursor);
        }
        // Setting the list adapter again likewise refreshes the list for the new cursor.
        mListView.setAdapter(mListTrackAdapter);
    }

    /********************************************************
     * Service *
     ********************************************************/

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The cast only works because the service returns its LocalBinder, which hands back the
        // service object in this process.
        this.service = ((MusicService.LocalBinder)binder).getService();
        // After this call the service reports playback events through the MusicPlayerListener
        // methods below.
        this.service.setMusicPlayerListener(this);

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Called when the service's process ends unexpectedly, so the stale reference is dropped.
        this.disconnect();
    }

    @Override
    public void onError() {
        if (mAdapter != null) {
            // An error clears the adapter's current song, as pause, stop and completion also do.
            mAdapter.setCurrentSong(null);
        }
    }

    @Override
    public void isPreparing() {
    }

    @Override
    public void isPlaying() {
        if (mAdapter != null) {
            // The adapter receives the path of the song being played, or null when the service has
            // no player controller.
            mAdapter.setCurrentSong(this.service.getMediaPlayerController() != null ? this.service.getMediaPlayerController()
                    .getSongData().getPath()
                    : null);
        }
    }

    @Override
    public void isPaused() {
        if (mAdapter != null) {
            mAdapter.setCurrentSong(null);
        }
    }

    @Override
    public void isStopped() {
        if (mAdapter != null) {
            // Stopping clears the current song in the adapter.
            mAdapter.setCurrentSong(null);
        }
    }

    @Override
    public void isComplete() {
        if (mAdapter != null) {
            // Completion also clears the current song, so no page stays marked once playback ends.
            mAdapter.setCurrentSong(null);
        }
    }

}
