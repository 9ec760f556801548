/*
 * Drives MusicService through intents delivered by the Harness. It checks the media player's
 * state, the notification and its stop action, and the status, light and finish broadcasts. It
 * also covers the camera torch, and how ringing, noisy audio and player errors pause or end
 * playback. The alarm tests play a track with showAlarmActivity set and take the AlarmActivity the
 * service launches. They then drag its unlock handle with synthetic touches to check the
 * animations, and check that a drag out to the ring, a fling or Back sends ACTION_MUSIC_STOP.
 */
package cz.calrafen.findyourphone;

import static cz.calrafen.findyourphone.data.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import cz.calrafen.findyourphone.core.MusicService;
import cz.calrafen.findyourphone.data.SongData;
import cz.calrafen.findyourphone.impl.MusicPlayerListener;
import cz.calrafen.unlockcircleview.CircleUnlockView;
import cz.calrafen.unlockcircleview.DrawView;
import cz.calrafen.unlockcircleview.MainCircle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * MusicService's commands and interruptions, fed through the Harness, and the alarm screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh Harness, and with
     * it a reset settings singleton.
     */
    private final Harness harness = new Harness();

    private void send(String action, SongData track) {
        harness.app.startService(new Intent(harness.app, MusicService.class).setAction(action)
                .putExtra(KEY_MUSIC_TRACK_OBJECT, track));
        // startService only queues the intent. run() hands it to onStartCommand and drains the
        // main looper before the test asserts.
        harness.run();
    }

    private void play(boolean alarm) {
        SongData track = new SongData();
        track.setTitle("Siren");
        track.setArtist("Cold Stone");
        track.setPath("/sdcard/Music/siren.mp3");
        // true makes the service open AlarmActivity, which alarm() relies on.
        track.setShowAlarmActivity(alarm);
        send(ACTION_MUSIC_PLAY, track);
    }

    private MediaPlayer player() {
        return harness.musicService.getMediaPlayerController().getMediaPlayer();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) harness.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(9999);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(harness.app).getBroadcastIntents()) {
            // Keeps the last match, so when one action was broadcast several times the newest is
            // checked. Returns null when none was sent.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private AlarmActivity alarm() {
        play(true);
        // Exactly one activity must have been started, the alarm screen. A fresh harness, or one
        // whose record was cleared, has none before this.
        assertEquals(1, harness.startedActivities.size());
        return (AlarmActivity) harness.startedActivities.get(0);
    }

    private boolean stopSent() {
        for (Intent intent : harness.musicIntents) {
            if (ACTION_MUSIC_STOP.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playPostsNotificationReportsStatusAndStopPauses() {
        play(false);
        assertEquals(State.STARTED, shadowOf(player()).getState());
        Notification.Action stop = notification().actions[0];
        assertEquals(ACTION_MUSIC_STOP, shadowOf(stop.actionIntent).getSavedIntent().getAction());
        assertTrue(harness.startedActivities.isEmpty());

        // Round-trips the broadcast through a Parcel, so the SongData extra is really rebuilt by
        // its CREATOR. The class loader must be set before that extra can be read.
        Parcel parcel = Parcel.obtain();
        lastBroadcast(ACTION_STATUS_MUSIC).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent status = Intent.CREATOR.createFromParcel(parcel);
        status.setExtrasClassLoader(SongData.class.getClassLoader());
        SongData sent = status.getParcelableExtra(KEY_MUSIC_TRACK_OBJECT);
        assertEquals("Siren", sent.getTitle());
        assertEquals("/sdcard/Music/siren.mp3", sent.getPath());
        assertTrue(sent.isPlaying());

        // Stop pauses the player rather than releasing it. It also cancels the notification,
        // broadcasts finish to the alarm screen and stops the service itself; only onDestroy ends
        // the player.
        send(ACTION_MUSIC_STOP, null);
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        assertNull(notification());
        assertNotNull(lastBroadcast(ACTION_FINISH_ACTIVITY));
        assertTrue(shadowOf(harness.musicService).isStoppedBySelf());
        MediaPlayer paused = player();
        harness.musicService.onDestroy();
        assertEquals(State.END, shadowOf(paused).getState());
    }

    @Test
    public void statusWithNothingPlayedSendsNoTrack() {
        send(ACTION_STATUS_MUSIC, null);
        assertNull(lastBroadcast(ACTION_STATUS_MUSIC).getParcelableExtra(KEY_MUSIC_TRACK_OBJECT));
    }

    @Test
    public void lightOnAndOff() {
        send(ACTION_LIGHT_ON, null);
        // mCamera is private to the service, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(harness.musicService, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(lastBroadcast(ACTION_LIGHT_ON));

        send(ACTION_LIGHT_OFF, null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNotNull(lastBroadcast(ACTION_LIGHT_OFF));

        // Turning the light on again gets a new camera object, which onDestroy must release as
        // well.
        send(ACTION_LIGHT_ON, null);
        camera = ReflectionHelpers.getField(harness.musicService, "mCamera");
        harness.musicService.onDestroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void playerErrorReachesListenerAndClosesAlarm() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each listener call by name, in order, without a hand-written
        // implementation.
        harness.musicService.setMusicPlayerListener((MusicPlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { MusicPlayerListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        AlarmActivity activity = alarm();
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        harness.run();
        // The service's exact sequence of listener calls around an error, including the state
        // queries before and after onError.
        assertEquals(List.of("isPreparing", "isPlaying", "onError", "isComplete"), calls);
        assertNull(notification());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noisyOrRingingPauses() {
        play(false);
        // Off-hook, a call in progress, leaves playback running; only RINGING pauses it.
        harness.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        harness.run();
        assertTrue(player().isPlaying());
        harness.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        harness.run();
        assertFalse(player().isPlaying());

        // Playback restarts after the ringing pause, so the noisy-audio broadcast has something to
        // pause.
        play(false);
        assertTrue(player().isPlaying());
        harness.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        harness.run();
        assertFalse(player().isPlaying());
    }

    private static void touch(View view, int action, int x, int time) {
        // Each touch is at y = 260 with a downTime of 0; only x and the event time vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 260, 0));
    }

    /** Drags the unlock view's handle along y = 260 through (x, time) pairs, then lets go. */
    private void drag(View view, int... xt) {
        // Pairs before the last go out as DOWN, then MOVE. The loop stops two short so the final
        // pair becomes the UP. For example, 260,0,300,100,442,800 gives DOWN at 260, MOVE at 300
        // and UP at 442.
        for (int i = 0; i < xt.length - 2; i += 2) {
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xt[i], xt[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xt[xt.length - 2], xt[xt.length - 1]);
        harness.run();
    }

    private static boolean running(MainCircle circle, String tag) {
        return circle.getValueAnimatorHolder(tag).isAnimationInProgress();
    }

    @Test
    public void pressAnimatesAndSlowReleaseInsideRingSlidesBack() {
        View view = alarm().findViewById(R.id.unlockView);
        MainCircle circle = ReflectionHelpers.getField(view, "mMainCircle");
        DrawView handle = ReflectionHelpers.getField(view, "mDragView");
        // DOWN starts the arc animation. UP before the arc finishes cancels it and starts the
        // circle animation sliding back. A new DOWN cancels that and starts the arc again, which
        // completes once the looper runs and leaves a full 360-degree sweep.
        touch(view, MotionEvent.ACTION_DOWN, 260, 0);
        assertTrue(running(circle, CircleUnlockView.ArcAnimation));
        touch(view, MotionEvent.ACTION_UP, 260, 10);
        assertFalse(running(circle, CircleUnlockView.ArcAnimation));
        assertTrue(running(circle, CircleUnlockView.CircleAnimation));
        touch(view, MotionEvent.ACTION_DOWN, 260, 20);
        assertFalse(running(circle, CircleUnlockView.CircleAnimation));
        harness.run();
        assertFalse(running(circle, CircleUnlockView.ArcAnimation));
        assertEquals(360, circle.getSweepAngle(), 0);

        // A slow drag of 82 px over 800 ms, released at x 342, still inside the ring. The handle
        // slides back to 260 and no stop is sent.
        touch(view, MotionEvent.ACTION_MOVE, 300, 100);
        touch(view, MotionEvent.ACTION_MOVE, 340, 600);
        touch(view, MotionEvent.ACTION_MOVE, 342, 700);
        touch(view, MotionEvent.ACTION_UP, 342, 800);
        assertTrue(running(circle, CircleUnlockView.CircleAnimation));
        harness.run();
        assertEquals(260, handle.getX(), 0);
        assertFalse(stopSent());

        ((CircleUnlockView) view).setMainRadius(300);
        // With a main radius of 300 the view measures 720 wide, and the handle recentres to x 360,
        // half that width.
        view.measure(0, 0);
        assertEquals(720, view.getMeasuredWidth());
        assertEquals(360, handle.getX(), 0);
    }

    @Test
    public void dragOutToRingStopsAndClosesAlarm() {
        AlarmActivity activity = alarm();
        // The same slow path, but it ends at x 442, out at the ring: the music stops and the
        // activity finishes.
        drag(activity.findViewById(R.id.unlockView), 260, 0, 300, 100, 440, 600, 442, 700, 442, 800);
        assertTrue(stopSent());
        assertFalse(player().isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flingOrBackStops() {
        // Fast: 50 px in 30 ms, released at 310, nearer the centre than the slow release that slid
        // back, yet it still stops the music.
        drag(alarm().findViewById(R.id.unlockView), 260, 0, 280, 10, 300, 20, 310, 30);
        assertTrue(stopSent());

        // Clearing both records lets alarm() find the new activity at index 0, and lets stopSent()
        // see only the intent sent by the Back press.
        harness.musicIntents.clear();
        harness.startedActivities.clear();
        alarm().onBackPressed();
        harness.run();
        assertTrue(stopSent());
    }
}
