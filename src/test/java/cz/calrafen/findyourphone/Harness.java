package cz.calrafen.findyourphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.SettingsPreferences;
import cz.calrafen.findyourphone.extension.FYPExtensionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for runs and tests under Robolectric: the media store stand-in with tracks,
 * one MusicService and one FYPExtensionService that get the started intents, and the activities
 * that the app starts.
 */
public class Harness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final MusicService musicService;
    public final FYPExtensionService extensionService;
    /** The activities the app started, built and resumed. */
    public final List<Activity> startedActivities = new ArrayList<>();

    public Harness() {
        try {
            // The settings are a process-wide singleton: each test starts on a fresh one.
            Field instance = SettingsPreferences.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        musicService = Robolectric.buildService(MusicService.class).create().get();
        extensionService = Robolectric.buildService(FYPExtensionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), musicService.onBind(null));
    }

    /** Adds a track (title, artist, path) to the external volume, or to the internal one. */
    public Harness track(String title, String artist, String path, boolean external) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", artist + " album");
        values.put("_data", path);
        app.getContentResolver().insert(external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        return this;
    }

    /** Runs the main looper, and hands started services and activities on, until nothing is left. */
    public void run() {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliver()) {
                quiet = 0;
                continue;
            }
            quiet++;
            sleep(20);
        }
    }

    /** Runs as run() does until the condition holds, for at most five seconds. */
    public void runUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            sleep(10);
        }
        run();
    }

    /** The intents started for MusicService so far, taken from the record. */
    public final List<Intent> musicIntents = new ArrayList<>();

    private boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            Service service = name.equals(MusicService.class.getName()) ? musicService
                    : extensionService;
            if (service == musicService) {
                musicIntents.add(intent);
            }
            service.onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            startedActivities.add(Robolectric.buildActivity(
                    classOf(intent), intent).setup().get());
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
