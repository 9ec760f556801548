/*
 * Runs the alarm player as a started and bound Android service. Intents sent to onStartCommand
 * play a SongData, stop playback, switch the camera flash on or off as a torch, or ask for a
 * status report. A lazily created MediaPlayerConroller subclass turns its playback hooks into
 * listener calls, status broadcasts, an ongoing notification whose button sends ACTION_MUSIC_STOP
 * back here, and starting or finishing AlarmActivity. Receivers registered in onCreate pause
 * playback when audio becomes noisy or the phone rings. onDestroy unregisters those receivers,
 * releases the player and turns the torch off.
 */
package cz.calrafen.findyourphone.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import cz.calrafen.findyourphone.AlarmActivity;
import cz.calrafen.findyourphone.MainActivity;
import cz.calrafen.findyourphone.R;
import cz.calrafen.findyourphone.data.Constants;
import cz.calrafen.findyourphone.data.SongData;
import cz.calrafen.findyourphone.impl.MusicPlayerListener;
import cz.calrafen.findyourphone.view.util.ImageWorker;

public class MusicService extends Service {

    /**
     * The same id is used to post the notification in play and to cancel it in paused, stopped and
     * complete, so each posting replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 9999;
    /**
     * Filled by the six-argument showNotification and posted by the one-argument overload, so the
     * two must be called in that order.
     */
    private NotificationCompat.Builder builder;

    private MediaPlayerConroller mMediaPlayerConroller;
    /**
     * Handed out by onBind, so every bound client reaches this same service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Only one listener is held; setMusicPlayerListener replaces it, and every hook checks for
     * null because none may be set.
     */
    private MusicPlayerListener mMusicListener;

    private NotificationManager mNotificationManager;

    /**
     * Non-null only while the torch owns the camera; lightOn and lightOff use this to decide
     * whether to open or to release it.
     */
    private Camera mCamera;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here ties both receivers to the service's lifetime, so a noisy-audio event
        // or a ringing call can pause playback even before any intent arrives.
        registerBecameNoisyReceiver();
        registerTelephonyReceiver();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no pause arrives while the player is being released.
        unregisterBecameNoisyReceiver();
        unregisterTelephonyReceiver();
        // The player and the camera are released with the service.
        if (mMediaPlayerConroller != null) {
            mMediaPlayerConroller.release();
        }
        // Without this, the flash would stay on and the camera would stay held after the service
        // ends.
        lightOff();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, which this check
        // simply ignores.
        if (intent != null) {

            String action = intent.getAction();
            if (action != null) {

                // The actions are checked with separate ifs rather than else-if; they hold
                // distinct strings, so at most one branch runs.
                if (action.equals(Constants.ACTION_MUSIC_PLAY)) {

                    SongData songObject = intent
                            .getParcelableExtra(Constants.KEY_MUSIC_TRACK_OBJECT);
                    // Creates the controller on first use, so a play request is what normally
                    // builds the MediaPlayer.
                    getMediaPlayerController().play(songObject);

                }

                if (action.equals(Constants.ACTION_MUSIC_STOP)) {

                    getMediaPlayerController().pause();
                    // Stop pauses the player, then ends the service, whose onDestroy releases it.
                    stopSelf();

                }

                if (action.equals(Constants.ACTION_LIGHT_ON)) {

                    lightOn();

                }

                if (action.equals(Constants.ACTION_LIGHT_OFF)) {
                    lightOff();
                }

                if (action.equals(Constants.ACTION_STATUS_MUSIC)) {
                    sendMessagePlayerStatus();
                }

            }

        }

        // Asks the system to recreate the service if it is killed, so it does not end when the
        // starting component goes away.
        return START_STICKY;
    }

    /**
     * Works only for clients in the same process, since it returns the object itself and does not
     * go through IPC.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            // Return this instance so clients can call public methods
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void startAlarmActivity() {
        Intent resultIntent = new Intent(this, AlarmActivity.class);
        // A service has no activity task of its own, so NEW_TASK is needed to start an activity.
        // CLEAR_TASK replaces any existing AlarmActivity task.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(resultIntent);
    }

    private void finishAlarmActivity() {
       // The broadcast has no target; any receiver filtering on ACTION_FINISH_ACTIVITY, such as
       // the open AlarmActivity, is expected to close itself.
       Intent i = new Intent();
        i.setAction(Constants.ACTION_FINISH_ACTIVITY);
        sendBroadcast(i);
    }

    private void sendMessagePlayerStatus(){
        Intent i = new Intent();
        i.setAction(Constants.ACTION_STATUS_MUSIC);
        // Before anything has been played the controller does not exist yet, and the reply then
        // carries a null track instead of creating a player.
        i.putExtra(Constants.KEY_MUSIC_TRACK_OBJECT, mMediaPlayerConroller!=null?mMediaPlayerConroller.getSongData():null);
        sendBroadcast(i);
    }

    private void sendMessageLightOn(){
        Intent i = new Intent();
        i.setAction(Constants.ACTION_LIGHT_ON);
        sendBroadcast(i);
    }

    private void sendMessageLightOff(){
        Intent i = new Intent();
        i.setAction(Constants.ACTION_LIGHT_OFF);
        sendBroadcast(i);
    }

    /*
    * Preparar el MediaPlayer
    */
    public MediaPlayerConroller getMediaPlayerController() {
        // Lazy creation means that a status request, a noisy event or a ringing call can build the
        // controller too.
        if (null == mMediaPlayerConroller) {
            mMediaPlayerConroller = new MediaPlayerConroller(MusicService.this, new MediaPlayer()) {

                @Override
                public void play() {
                    if (null != mMusicListener) {
                        mMusicListener.isPlaying();
                    }
                    // The broadcast goes out before the notification, so receivers learn of
                    // playback even if building the notification fails.
                    sendMessagePlayerStatus();
                    SongData data = getMediaPlayerController()
                            .getSongData();
                    // Artist becomes the notification title and track title its text; the cover
                    // comes from the file path via ImageWorker.
                    showNotification(getTrackThumbnail(data.getPath()),data.getArtist(), data.getTitle(),
                            data.getTitle(), android.R.drawable.ic_media_pause,
                            getString(R.string.notification_textstop));
                    // Posts the builder that the previous call has just stored in the field.
                    showNotification(builder);

                    // Only tracks flagged in their SongData open the full-screen alarm screen;
                    // others play with just the notification.
                    if (data.isShowAlarmActivity()){
                        startAlarmActivity();
                    }

                }

                @Override
                public void error() {
                    if (null != mMusicListener) {
                        mMusicListener.onError();
                    }
                }

                @Override
                public void paused() {
                    if (null != mMusicListener) {
                        mMusicListener.isPaused();
                    }
                    sendMessagePlayerStatus();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Service.NOTIFICATION_SERVICE);

                    // Paused, stopped and complete all end the same way: they remove the
                    // notification and ask the alarm screen to close.
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishAlarmActivity();
                }

                @Override
                public void stopped() {
                    if (null != mMusicListener) {
                        mMusicListener.isStopped();
                    }
                    sendMessagePlayerStatus();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Service.NOTIFICATION_SERVICE);

                    notificationManager.cancel(NOTIFICATION_ID);
                    finishAlarmActivity();
                }

                @Override
                public void preparing() {
                    if (null != mMusicListener) {
                        mMusicListener.isPreparing();
                    }

                }

                @Override
                public void complete() {
                    if (null != mMusicListener) {
                        mMusicListener.isComplete();
                    }
                    sendMessagePlayerStatus();

                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Service.NOTIFICATION_SERVICE);

                    notificationManager.cancel(NOTIFICATION_ID);
                    finishAlarmActivity();

                }
            };
        }

        return mMediaPlayerConroller;
    }

    private void lightOff(){
        // Does nothing if the torch is already off, so calling it from onDestroy and from
        // ACTION_LIGHT_OFF is harmless.
        if(mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(p);
            mCamera.release();
            mCamera = null;
            sendMessageLightOff();
        }
    }

    private void lightOn(){
        if(mCamera == null) {
            // If the camera cannot be opened, the exception is dropped and mCamera stays null, so
            // the next block sends no LIGHT_ON broadcast.
            try {
                mCamera = Camera.open();
                // Preview is started before torch mode is set, because some devices only light the
                // flash while a preview runs.
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }
        // A second ACTION_LIGHT_ON reuses the open camera and simply sets torch mode and
        // broadcasts again.
        if(mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
            sendMessageLightOn();
        }
    }

    private IntentFilter mBecameNoisyFilter;
    private MusicIntentReceiver mMusicIntentReceiver;

    private void registerBecameNoisyReceiver(){
        if(mBecameNoisyFilter == null) {
            mBecameNoisyFilter = new IntentFilter();
            mBecameNoisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        }
        if(mMusicIntentReceiver == null){
            mMusicIntentReceiver = new MusicIntentReceiver();
        }
        // The flag prevents a second registration if this runs again while the receiver is still
        // registered.
        if(!mMusicIntentReceiver.isRegistered){
            registerReceiver(mMusicIntentReceiver, mBecameNoisyFilter);
            mMusicIntentReceiver.isRegistered = true;
        }

    }

    private void unregisterBecameNoisyReceiver(){
        // The receiver and filter are nulled rather than having their flag reset, so a later
        // register creates a fresh receiver with its flag false.
        if(mMusicIntentReceiver != null && mMusicIntentReceiver.isRegistered ){
            unregisterReceiver(mMusicIntentReceiver);
        }
        mMusicIntentReceiver = null;
        mBecameNoisyFilter = null;
    }

    private IntentFilter mTlephonyFilter;
    private TelephonyReceiver mTelephonyReceiver;

    private void registerTelephonyReceiver(){
        if(mTlephonyFilter == null) {
            mTlephonyFilter = new IntentFilter();
            mTlephonyFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        }
        if(mTelephonyReceiver == null){
            mTelephonyReceiver = new TelephonyReceiver();
        }
        if(!mTelephonyReceiver.isRegistered){
            registerReceiver(mTelephonyReceiver, mTlephonyFilter);
            mTelephonyReceiver.isRegistered = true;
        }

    }

    private void unregisterTelephonyReceiver(){
        if(mTelephonyReceiver != null && mTelephonyReceiver.isRegistered ){
            unregisterReceiver(mTelephonyReceiver);
        }
        mTelephonyReceiver = null;
        mTlephonyFilter = null;
    }

    public class MusicIntentReceiver extends BroadcastReceiver {
        boolean isRegistered = false;
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // ACTION_AUDIO_BECOMING_NOISY fires when audio is about to switch to the speaker, for
            // example when headphones are unplugged; playback is paused rather than played aloud.
            if (intent.getAction().equals(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                getMediaPlayerController().pause();
            }
        }
    }
    private class TelephonyReceiver extends BroadcastReceiver {
        boolean isRegistered = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the RINGING state pauses; OFFHOOK and IDLE are ignored, so playback does not
            // resume by itself after the call.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Incoming call is ringing
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                getMediaPlayerController().pause();
            }
        }
    }

    /**
     * Muestra notificación.
     *
     * @param smallIcon Icono pequeño.
     * @param title     Titulo de la notificación.
     * @param text      Descripción de la notificación.
     * @param bigText   Descripción larga.
     * @param icoStop   Icono asociado al botón para parar la canción.
     * @param textStop  Texto del botón para parar la canción.
     */
    private void showNotification(Bitmap smallIcon, String title, String text, String bigText,
            int icoStop, String textStop) {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(Constants.ACTION_MUSIC_STOP);
        // Pressing the action button delivers ACTION_MUSIC_STOP to onStartCommand, which pauses
        // and then stops the service.
        PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent, 0);

        // The small icon is always the app drawable; the cover bitmap passed in as smallIcon is
        // not used.
        builder = new NotificationCompat.Builder(
                MusicService.this)
                .setSmallIcon(R.drawable.img_cover_dummy)
                .setContentTitle(title)
                .setContentText(text)
                .addAction(icoStop, textStop, piStop);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity in a fresh task.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setContentIntent(resultPendingIntent);
    }

    private void showNotification(NotificationCompat.Builder builder){
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Assigning the flag replaces all other flags, so only FLAG_NO_CLEAR is kept and "clear
        // all" does not remove the notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener){
        // Bound clients call this through the instance they get from LocalBinder.
        mMusicListener = musicPlayerListener;
    }

    private Bitmap getTrackThumbnail(String path) {
        return ImageWorker.readCover(this, path);
    }

}
