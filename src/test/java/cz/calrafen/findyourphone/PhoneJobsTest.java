/*
 * Exercises MainActivity end to end over tracks inserted into the media store. It covers the
 * artist spinner and its header swipe, the cover pager and page counter, play and stop from a
 * cover, choosing the alarm song, the volume box and keys, and the sliding track list. Each test
 * builds a Harness, launches the activity and runs the looper and queued services until the
 * asynchronous query has filled the views. Chosen settings are stored and read back by a later
 * launch within the same test, which browseByArtist relies on.
 */
package cz.calrafen.findyourphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.data.SongData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The phone app's jobs, run from MainActivity over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    /**
     * Compared with the stored alarm song and the play intent's track, so they are shared
     * constants.
     */
    private static final String MORNING = "/sdcard/Music/morning.mp3";
    private static final String EVENING = "/sdcard/Music/evening.mp3";

    private Harness harness;
    private MainActivity activity;

    /**
     * Three external tracks, two by one artist. The spinner gets the all-artists row plus two
     * artists, and filtering by Anna Bell leaves two pages.
     */
    private static Harness tracks() {
        return new Harness().track("Morning", "Anna Bell", MORNING, true)
                .track("Evening", "Anna Bell", EVENING, true)
                .track("Siren", "Cold Stone", "/sdcard/Music/siren.mp3", true);
    }

    /** Starts MainActivity and waits until the tracks, or the empty layout, show. */
    private void launch(Harness h) {
        harness = h;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The query is asynchronous. The wait ends when the counter gets text or the empty layout
        // shows, whichever comes first.
        harness.runUntil(() -> !text(R.id.pagecount).isEmpty()
                || view(R.id.empty_layout).getVisibility() == View.VISIBLE);
    }

    private <T extends View> T view(int id) {
        // Searches the activity's whole window; the cast to T is unchecked.
        return activity.getWindow().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock, running the messages and animation frames due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the frames that drawing would: time passes and the view scrolls on. */
    private void settle(View view) {
        // Fifty 20 ms frames, one second in all. computeScroll runs on each because no real
        // drawing pulls the scroller along.
        for (int i = 0; i < 50; i++) {
            idle(20);
            view.computeScroll();
        }
        idle(20);
    }

    /** The toggle of the cover page that shows this title. */
    private ToggleButton toggle(String title) {
        // Searches the pager's current child pages by subtitle text and fails with the title if
        // none shows it.
        ViewGroup pager = view(R.id.pager_tracks);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.text_cover_subtitle)).getText())) {
                return page.findViewById(R.id.btn_cover_play_pause);
            }
        }
        throw new AssertionError(title);
    }

    private static void touch(View target, int action, float x, float y, long later) {
        long now = SystemClock.uptimeMillis();
        // The event time is now plus later, so gesture detection sees the gap between DOWN and UP.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + later, action, x, y, 0));
    }

    @Test
    public void browseByArtist() {
        launch(tracks());
        // First page of three: the counter reads the position plus one, over the count.
        assertEquals("1 / 3", text(R.id.pagecount));
        Spinner spinner = view(R.id.spinner_artist);
        assertEquals(3, spinner.getCount());
        // Row 0 is the all-artists entry, followed by one row for each artist.
        assertEquals(activity.getString(R.string.all_artist), artist(spinner, 0));
        assertEquals("Anna Bell", artist(spinner, 1));
        assertEquals("Cold Stone", artist(spinner, 2));
        ListView list = view(R.id.listView_tracks);
        assertEquals(3, list.getCount());

        // Choosing an artist reruns the query; the counter reads 1 / 2 once the query finishes.
        spinner.setSelection(1);
        harness.runUntil(() -> "1 / 2".equals(text(R.id.pagecount)));
        assertEquals(2, list.getCount());
        ((ViewPager) view(R.id.pager_tracks)).setCurrentItem(1);
        assertEquals("2 / 2", text(R.id.pagecount));

        // A new start, with the settings read again from the stored file.
        launch(tracks());
        // The second launch's new Harness resets the settings singleton, yet the artist and the
        // page come back from the stored settings.
        assertEquals("2 / 2", text(R.id.pagecount));
        assertEquals(1, ((Spinner) view(R.id.spinner_artist)).getSelectedItemPosition());
        assertEquals(1, ((ViewPager) view(R.id.pager_tracks)).getCurrentItem());
    }

    private static String artist(Spinner spinner, int position) {
        // Builds the drop-down row directly, so its text is read without opening the popup.
        View row = spinner.getAdapter().getDropDownView(position, null, spinner);
        return ((TextView) row.findViewById(R.id.drop_item_text)).getText().toString();
    }

    @Test
    public void emptyStoreShowsOnlyTheEmptyLayout() {
        // An internal (ringtone) track is not in the external music.
        launch(new Harness().track("Ring", "System", "/system/ring.ogg", false));
        assertEquals(View.VISIBLE, view(R.id.empty_layout).getVisibility());
        // Every view that needs tracks is hidden.
        for (int id : new int[] { R.id.spinner_artist, R.id.include_pager_layout,
                R.id.pagecount, R.id.btn_volume, R.id.btn_setup_to_default }) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void playAndStopFromTheCover() {
        launch(tracks());
        toggle("Morning").performClick();
        harness.run();
        Intent play = harness.musicIntents.get(harness.musicIntents.size() - 1);
        // The action and extra-key strings are spelled out literally, so any change to them shows
        // up here.
        assertEquals("cz.calrafen.findyourphone.action.ACTION_MUSIC_PLAY", play.getAction());
        assertEquals(MORNING, ((SongData) play.getParcelableExtra(
                "cz.calrafen.findyourphone.music.TRACK_OBJECT")).getPath());
        assertTrue(harness.musicService.getMediaPlayerController().isPlaying());

        // A second click on the same cover's toggle sends stop.
        toggle("Morning").performClick();
        harness.run();
        assertEquals("cz.calrafen.findyourphone.action.ACTION_MUSIC_STOP",
                harness.musicIntents.get(harness.musicIntents.size() - 1).getAction());
        assertFalse(harness.musicService.getMediaPlayerController().isPlaying());
    }

    @Test
    public void setAsAlarmSong() {
        launch(tracks());
        ViewPager pager = view(R.id.pager_tracks);
        ToggleButton setDefault = view(R.id.btn_setup_to_default);
        pager.setCurrentItem(1);
        setDefault.performClick();
        // The button stores the shown page's path: page 1, Evening.
        assertEquals(EVENING, SettingsPreferences.getInstance(activity).getUrlCustomSong());
        pager.setCurrentItem(0);
        // The button's checked state follows whether the shown page is the stored alarm song.
        assertFalse(setDefault.isChecked());
        pager.setCurrentItem(1);
        assertTrue(setDefault.isChecked());
    }

    @Test
    public void volume() {
        Harness h = tracks();
        AudioManager audio = h.app.getSystemService(AudioManager.class);
        // Set before launch, so the first start reads this stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        launch(h);
        SeekBar seekBar = view(R.id.seek_bar_volume);
        // Choosing the artist on this first start changed another setting: the volume stays.
        // The first start shows the stream's 7 of 15 on the 0-100 scale.
        assertEquals(46, seekBar.getProgress());
        // 7 of 15 is 46.67 on the 0-100 scale, shown as 46, and the stream keeps its 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View box = view(R.id.volume_box);
        view(R.id.btn_volume).performClick();
        idle(300);
        assertEquals(View.VISIBLE, box.getVisibility());
        View root = activity.getWindow().getDecorView();
        // A tap near the left edge, outside the box, hides it again.
        touch(root, MotionEvent.ACTION_DOWN, 10, 200, 0);
        touch(root, MotionEvent.ACTION_UP, 10, 200, 50);
        idle(300);
        assertEquals(View.GONE, box.getVisibility());

        // 50 of 100 is 7.5 of 15, which lands on 8. The value is also stored and broadcast with
        // the volume action.
        seekBar.setProgress(50);
        SettingsPreferences settings = SettingsPreferences.getInstance(activity);
        assertEquals(50, settings.getVolumeValueForSeekBar());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        List<Intent> sent = shadowOf(harness.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("cz.calrafen.findyourphone.volume.ACTION_KEY", last.getAction());
        assertEquals(50, last.getIntExtra("cz.calrafen.findyourphone.volume.VALUE", -1));

        // Volume keys step the bar by 5 and clamp at the ends: 98 goes to 100 and 3 to 0. At 0 the
        // stream is 0 as well.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(55, seekBar.getProgress());
        assertEquals(55, settings.getVolumeValueForSeekBar());
        seekBar.setProgress(98);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(100, seekBar.getProgress());
        seekBar.setProgress(3);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void key(int code) {
        // The activity must consume the key, returning true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    @Test
    public void trackListPanel() {
        launch(tracks());
        SlidingUpPanelLayout panel = view(R.id.sliding_layout);
        View collapse = view(R.id.btn_collapse);
        // The same button opens the panel and, pressed again, closes it.
        collapse.performClick();
        settle(panel);
        assertTrue(panel.isExpanded());

        ListView list = view(R.id.listView_tracks);
        // Clicking list row 2 moves the pager to that track and collapses the panel.
        list.performItemClick(list.getChildAt(2), 2, 0);
        settle(panel);
        assertEquals(2, ((ViewPager) view(R.id.pager_tracks)).getCurrentItem());
        assertEquals("3 / 3", text(R.id.pagecount));
        assertFalse(panel.isExpanded());

        collapse.performClick();
        settle(panel);
        assertTrue(panel.isExpanded());
        collapse.performClick();
        settle(panel);
        assertFalse(panel.isExpanded());
    }

    @Test
    public void headerSwipeAndTap() {
        launch(tracks());
        Spinner spinner = view(R.id.spinner_artist);
        View header = spinner.getSelectedView().findViewById(R.id.pager_header);
        // A swipe to the left: the artist is chosen only once the pager settles.
        int[] xs = { 200, 180, 120, 60, 60 };
        // The x values of DOWN, three MOVEs and UP, 10 ms apart: a 140 px swipe to the left at y
        // 20.
        for (int i = 0; i < xs.length; i++) {
            touch(header, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, xs[i], 20, 10 * i);
        }
        // Still on the all-artists entry while the header is scrolling.
        assertEquals(0, spinner.getSelectedItemPosition());
        settle(header);
        harness.runUntil(() -> "1 / 2".equals(text(R.id.pagecount)));
        assertEquals(1, spinner.getSelectedItemPosition());
        // A swipe opens no popup.
        assertNull(shadowOf(harness.app).getLatestPopupWindow());

        // Fetched again from the spinner's selected view after the selection change.
        header = spinner.getSelectedView().findViewById(R.id.pager_header);
        // A tap without movement opens the spinner's popup.
        touch(header, MotionEvent.ACTION_DOWN, 50, 20, 0);
        touch(header, MotionEvent.ACTION_UP, 50, 20, 50);
        assertTrue(shadowOf(harness.app).getLatestPopupWindow().isShowing());
    }
}
