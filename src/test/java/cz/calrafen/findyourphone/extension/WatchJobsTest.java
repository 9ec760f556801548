/*
 * Drives the watch extension through the host's broadcast events and checks what it sends back.
 * event() broadcasts one event and calls h.run(); sent() then reads the broadcasts addressed to
 * one host's package, and h.musicIntents holds the play, stop and light requests. Tests add tracks
 * through the Harness and the media store, call resume() to start and resume the control for HOST,
 * then step through clicks, menu choices, key presses and volume buttons. Broadcasts and music
 * intents pile up over a test, so checks take the newest match or compare counts taken before the
 * event.
 */
package cz.calrafen.findyourphone.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

import cz.calrafen.findyourphone.Harness;
import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.data.SongData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The watch jobs, driven by the host's events sent to ExtensionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

    private static final String HOST = "smartconnect.host";
    private static final String OTHER = "other.host";

    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh Harness
     * and an empty broadcast history.
     */
    private final Harness h = new Harness();

    @Test
    public void registrationConnectionAndOneControlPerHost() {
        event(HOST, "REGISTRATION_REQUEST", "width", 220, "height", 176);
        Intent register = last(HOST, "REGISTER");
        assertEquals(h.app.getString(R.string.app_name), register.getStringExtra("name"));
        assertEquals(FYPExtensionService.EXTENSION_KEY, register.getStringExtra("extension_key"));
        assertTrue(register.getBooleanExtra("control", false));
        // 220 by 176 is answered with control support and 128 by 128 without, since the reply
        // carries isDisplaySizeSupported for the sizes in the request.
        event(HOST, "REGISTRATION_REQUEST", "width", 128, "height", 128);
        assertFalse(last(HOST, "REGISTER").getBooleanExtra("control", true));

        event(HOST, "CONNECTION_CHANGED", "connected", true);
        boolean notified = false;
        for (ShadowContentResolver.NotifiedUri n
                : shadowOf(h.app.getContentResolver()).getNotifiedUris()) {
            notified |= n.uri.equals(Registration.Device.URI);
        }
        assertTrue(notified);

        event(OTHER, "CONTROL_START");
        // Key code 8 with key_action 1 is the options key's release, which opens the menu; the
        // service routes it by aha_package_name, so the SHOW_MENU goes to OTHER alone.
        event(OTHER, "CONTROL_KEY", "key_action", 1, "key_code", 8);
        assertEquals(1, sent(HOST, "START_REQUEST").size());
        assertEquals(1, sent(OTHER, "START_REQUEST").size());
        assertEquals(1, sent(OTHER, "SHOW_MENU").size());
        assertTrue(sent(HOST, "SHOW_MENU").isEmpty());

        // An intent without the host's package starts no control.
        h.app.sendBroadcast(new Intent("smartconnect.host.CONNECTION_CHANGED"));
        h.run();
        // Scans every broadcast of the test, so a START_REQUEST without a package from any earlier
        // step would fail here too.
        for (Intent intent : shadowOf(h.app).getBroadcastIntents()) {
            assertFalse(intent.getPackage() == null
                    && intent.getAction().equals("smartconnect.extension.START_REQUEST"));
        }
    }

    @Test
    public void songListPlaysStopsAndSwitchesStorage() {
        // Titles in mixed case: the list orders them case-insensitively as Alpha, beta, Gamma,
        // which is why position 1 is beta and position 2 is Gamma below.
        h.track("beta", "Bo", "/sdcard/b.mp3", true).track("Alpha", "Al", "/sdcard/a.mp3", true)
                .track("Gamma", "Ga", "/sdcard/g.mp3", true);
        // Both entries have is_music 0, yet only the internal one is listed: the external count
        // stays 3, while the internal list after switching counts 1, titled ring.
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "aaa", "/sdcard/ring.ogg");
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "ring", "/system/ring.ogg");
        // Stored in upper case, this path still selects /sdcard/b.mp3, so the list opens at
        // position 1.
        SettingsPreferences.getInstance(h.app).setUrlCustomSong("/SDCARD/B.MP3");
        resume();
        assertEquals(3, last(HOST, "LIST_COUNT").getIntExtra("count", 0));
        assertEquals(1, last(HOST, "LIST_POSITION").getIntExtra("list_item_position", -1));

        event(HOST, "CONTROL_LIST_REQUEST_ITEM", "layout_reference", R.id.gallery_main_screen,
                "list_item_position", 1);
        Bundle[] data = itemData(1);
        assertEquals("Bo", data[0].getString("text_from extension"));
        assertEquals("beta", data[1].getString("text_from extension"));
        assertTrue(data[2].getByteArray("data").length > 0);
        // png() re-encodes the drawable as a quality-100 PNG, so this matches only if the
        // extension sends its icon encoded the same way.
        assertArrayEquals(png(R.drawable.btn_play), data[3].getByteArray("data"));

        // The first click on position 1 plays it and asks for the alarm activity; a second click
        // on the same position stops it.
        click(1);
        SongData played = lastMusic(Constants.ACTION_MUSIC_PLAY)
                .getParcelableExtra(Constants.KEY_MUSIC_TRACK_OBJECT);
        assertEquals("/sdcard/b.mp3", played.getPath());
        assertTrue(played.isShowAlarmActivity());
        click(1);
        lastMusic(Constants.ACTION_MUSIC_STOP);

        int before = h.musicIntents.size();
        event(HOST, "CONTROL_LIST_ITEM_SELECTED", "list_item_position", 2);
        assertEquals(before + 1, h.musicIntents.size());
        lastMusic(Constants.ACTION_MUSIC_STOP);
        click(2);
        assertEquals("/sdcard/g.mp3", ((SongData) lastMusic(Constants.ACTION_MUSIC_PLAY)
                .getParcelableExtra(Constants.KEY_MUSIC_TRACK_OBJECT)).getPath());
        // The status reply of the playing track scrolls to it and shows the pause icon.
        assertEquals(2, last(HOST, "LIST_POSITION").getIntExtra("list_item_position", -1));
        assertArrayEquals(png(R.drawable.btn_pause), itemData(2)[3].getByteArray("data"));

        // Menu item 0 on the main screen switches storage: from 3 external tracks to the 1
        // internal entry, and back to 3 on the second choice.
        menu(0);
        assertEquals(1, last(HOST, "LIST_COUNT").getIntExtra("count", 0));
        event(HOST, "CONTROL_LIST_REQUEST_ITEM", "layout_reference", R.id.gallery_main_screen,
                "list_item_position", 0);
        assertEquals("ring", itemData(0)[1].getString("text_from extension"));
        menu(0);
        assertEquals(3, last(HOST, "LIST_COUNT").getIntExtra("count", 0));
    }

    @Test
    public void resumeShowsThePositionSavedAtPause() {
        h.track("Alpha", "Al", "/sdcard/a.mp3", true).track("beta", "Bo", "/sdcard/b.mp3", true)
                .track("Gamma", "Ga", "/sdcard/g.mp3", true);
        resume();
        event(HOST, "CONTROL_LIST_ITEM_SELECTED", "list_item_position", 2);
        event(HOST, "CONTROL_PAUSE");
        int counts = sent(HOST, "LIST_COUNT").size();
        event(HOST, "CONTROL_RESUME");
        // Waits for a list count newer than the total taken before the resume, since only then is
        // the restored position checked.
        h.runUntil(() -> sent(HOST, "LIST_COUNT").size() > counts);
        assertEquals(2, last(HOST, "LIST_POSITION").getIntExtra("list_item_position", -1));
        click(2);
        assertEquals("/sdcard/g.mp3", ((SongData) lastMusic(Constants.ACTION_MUSIC_PLAY)
                .getParcelableExtra(Constants.KEY_MUSIC_TRACK_OBJECT)).getPath());
    }

    @Test
    public void volumeButtonsStepClampStoreAndRedraw() {
        h.track("Alpha", "Al", "/sdcard/a.mp3", true);
        SettingsPreferences settings = SettingsPreferences.getInstance(h.app);
        // From 96 one step up ends at 100, the top of the range, with the music stream at its
        // maximum.
        settings.setVolumeValue(96);
        resume();
        byte[] bar96 = last(HOST, "SEND_IMAGE").getByteArrayExtra("data");
        event(HOST, "CONTROL_OBJECT_CLICK", "layout_reference", R.id.btn_vol_up);
        assertEquals(100, settings.getVolumeValueForSeekBar());
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent image = last(HOST, "SEND_IMAGE");
        assertEquals(R.id.pb_volume, image.getIntExtra("layout_reference", 0));
        assertFalse(Arrays.equals(bar96, image.getByteArrayExtra("data")));

        // An ACTION_VOLUME broadcast of 96 redraws the bar byte for byte as it was at 96.
        h.app.sendBroadcast(
                new Intent(Constants.ACTION_VOLUME).putExtra(Constants.VOLUME_VALUE, 96));
        h.run();
        assertArrayEquals(bar96, last(HOST, "SEND_IMAGE").getByteArrayExtra("data"));

        // From 5 one step down ends at 0.
        settings.setVolumeValue(5);
        event(HOST, "CONTROL_OBJECT_CLICK", "layout_reference", R.id.btn_vol_down);
        assertEquals(0, settings.getVolumeValueForSeekBar());
    }

    @Test
    public void optionsKeyReleaseShowsTheMenu() {
        h.track("Alpha", "Al", "/sdcard/a.mp3", true);
        resume();
        // A press (key_action 0) of key 8 and a release of key 7 open no menu; only the release of
        // key 8 does, showing the phone and light icons.
        event(HOST, "CONTROL_KEY", "key_action", 0, "key_code", 8);
        event(HOST, "CONTROL_KEY", "key_action", 1, "key_code", 7);
        assertTrue(sent(HOST, "SHOW_MENU").isEmpty());
        event(HOST, "CONTROL_KEY", "key_action", 1, "key_code", 8);
        assertMenu(R.drawable.menu_phone, R.drawable.menu_light);
    }

    @Test
    public void lightControlSwitchesTheTorchAndOpensTheLists() {
        h.track("Alpha", "Al", "/sdcard/a.mp3", true).track("beta", "Bo", "/sdcard/b.mp3", true);
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "ring", "/system/ring.ogg");
        resume();
        // Menu item 1 on the main screen opens the light layout; each click on btn_light
        // alternates ON and OFF requests and swaps the button's image URI, which ends in the
        // drawable's resource id.
        menu(1);
        assertEquals(R.layout.extendsion_light,
                last(HOST, "SHOW_LAYOUT").getIntExtra("layout_id", 0));
        event(HOST, "CONTROL_OBJECT_CLICK", "layout_reference", R.id.btn_light);
        lastMusic(Constants.ACTION_LIGHT_ON);
        assertTrue(lightImage().endsWith("/" + R.drawable.light_on));
        event(HOST, "CONTROL_OBJECT_CLICK", "layout_reference", R.id.btn_light);
        lastMusic(Constants.ACTION_LIGHT_OFF);
        assertTrue(lightImage().endsWith("/" + R.drawable.light_off));

        event(HOST, "CONTROL_KEY", "key_action", 1, "key_code", 8);
        assertMenu(R.drawable.menu_phone, R.drawable.menu_sd);
        // From the light layout item 0 returns to the main screen on the internal list (1 entry);
        // choosing 1 twice goes to light and back to the main screen on the external list (2
        // tracks).
        menu(0);
        assertEquals(R.layout.extension_main_screen,
                last(HOST, "SHOW_LAYOUT").getIntExtra("layout_id", 0));
        assertEquals(1, last(HOST, "LIST_COUNT").getIntExtra("count", 0));
        menu(1);
        menu(1);
        assertEquals(2, last(HOST, "LIST_COUNT").getIntExtra("count", 0));

        // A paused light control no longer follows the torch.
        menu(1);
        event(HOST, "CONTROL_PAUSE");
        int images = sent(HOST, "SEND_IMAGE").size();
        h.app.sendBroadcast(new Intent(Constants.ACTION_LIGHT_ON));
        h.run();
        assertEquals(images, sent(HOST, "SEND_IMAGE").size());
    }

    /**
     * Extras come as name, value pairs, and each value must be a Boolean or an Integer, as any
     * other type fails the Integer cast. For example event(HOST, "CONTROL_KEY", "key_action", 1,
     * "key_code", 8) broadcasts smartconnect.host.CONTROL_KEY with two int extras and
     * aha_package_name set to HOST.
     */
    private void event(String host, String name, Object... extras) {
        Intent intent = new Intent("smartconnect.host." + name).putExtra("aha_package_name", host);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            }
        }
        h.app.sendBroadcast(intent);
        h.run();
    }

    /** Starts the control for HOST and resumes it until the song list is counted. */
    private void resume() {
        event(HOST, "CONTROL_START");
        event(HOST, "CONTROL_RESUME");
        h.runUntil(() -> !sent(HOST, "LIST_COUNT").isEmpty());
    }

    /**
     * Selects a menu item and, when the newest SHOW_LAYOUT is the main screen, waits for a
     * LIST_COUNT beyond the total before the choice; on any other layout it returns right after
     * the event. At least one SHOW_LAYOUT must exist, or last fails.
     */
    private void menu(int item) {
        int counts = sent(HOST, "LIST_COUNT").size();
        event(HOST, "CONTROL_MENU_ITEM_SELECTED", "menu_item_id", item);
        int layout = last(HOST, "SHOW_LAYOUT").getIntExtra("layout_id", 0);
        if (layout == R.layout.extension_main_screen) {
            h.runUntil(() -> sent(HOST, "LIST_COUNT").size() > counts);
        }
    }

    private void click(int position) {
        event(HOST, "CONTROL_LIST_ITEM_CLICK", "list_item_position", position);
    }

    /**
     * Collects the broadcasts to one host's package whose action is smartconnect.extension. plus
     * the call name, over the whole test, in the order the shadow records them.
     */
    private List<Intent> sent(String host, String call) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(h.app).getBroadcastIntents()) {
            if (host.equals(intent.getPackage())
                    && intent.getAction().equals("smartconnect.extension." + call)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String host, String call) {
        List<Intent> found = sent(host, call);
        assertFalse(call, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /**
     * Light on and off requests land in h.musicIntents too, beside play and stop; only the newest
     * entry's action is checked.
     */
    private Intent lastMusic(String action) {
        Intent intent = h.musicIntents.get(h.musicIntents.size() - 1);
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * Checks that the newest LIST_ITEM is for the given position and copies its layout data into
     * Bundles; arraycopy throws if an entry is not a Bundle.
     */
    private Bundle[] itemData(int position) {
        Intent item = last(HOST, "LIST_ITEM");
        assertEquals(position, item.getIntExtra("list_item_position", -1));
        Parcelable[] data = item.getParcelableArrayExtra("layout_data");
        Bundle[] bundles = new Bundle[data.length];
        System.arraycopy(data, 0, bundles, 0, data.length);
        return bundles;
    }

    private String lightImage() {
        Intent image = last(HOST, "SEND_IMAGE");
        assertEquals(R.id.btn_light, image.getIntExtra("layout_reference", 0));
        return image.getStringExtra("image_uri");
    }

    /**
     * Expects exactly two items with ids 0 and 1, whose icon URIs end in "/" plus the given
     * drawable ids.
     */
    private void assertMenu(int icon0, int icon1) {
        Parcelable[] items = last(HOST, "SHOW_MENU").getParcelableArrayExtra("menu_items");
        assertEquals(2, items.length);
        int[] icons = { icon0, icon1 };
        for (int i = 0; i < 2; i++) {
            assertEquals(i, ((Bundle) items[i]).getInt("menuItemId"));
            assertTrue(((Bundle) items[i]).getString("menuItemIcon").endsWith("/" + icons[i]));
        }
    }

    /**
     * The URI's first path segment, external or internal, decides which volume the media provider
     * files the entry under.
     */
    private void add(Uri volume, String title, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", path);
        values.put("is_music", 0);
        h.app.getContentResolver().insert(volume, values);
    }

    private byte[] png(int resource) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.decodeResource(h.app.getResources(), resource)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
