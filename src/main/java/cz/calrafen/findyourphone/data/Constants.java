/*
 * Holds the intent action strings and extra keys shared by MusicService, its notification and the
 * activities. ACTION_LIGHT_ON, ACTION_LIGHT_OFF and ACTION_STATUS_MUSIC each serve both as a
 * command sent to MusicService and as the action of the broadcast it sends back.
 */
package cz.calrafen.findyourphone.data;

public class Constants {

    // Acciones de nuestro controlador de AudioPlayer
    public static final String ACTION_MUSIC_PLAY = "cz.calrafen.findyourphone.action.ACTION_MUSIC_PLAY";
    /**
     * Has the same string as ACTION_MUSIC_STOP, so MusicService's equality check handles it
     * exactly like stop: pause, then stopSelf.
     */
    public static final String ACTION_MUSIC_PAUSE = "cz.calrafen.findyourphone.action.ACTION_MUSIC_STOP";
    public static final String ACTION_MUSIC_STOP = "cz.calrafen.findyourphone.action.ACTION_MUSIC_STOP";
    public static final String ACTION_FINISH_ACTIVITY = "cz.calrafen.findyourphone.action.FINISH_ACTIVITY";
    /**
     * A client sends this to the service and then receives a broadcast with the same action,
     * carrying the current SongData or null.
     */
    public static final String ACTION_STATUS_MUSIC = "cz.calrafen.findyourphone.action.ACTION_MUSIC_STATUS";
    public static final String ACTION_LIGHT_ON = "cz.calrafen.findyourphone.action.LIGHT_ON";
    public static final String ACTION_LIGHT_OFF = "cz.calrafen.findyourphone.action.LIGHT_OFF";


    // Key relacionada con el objeto a enviar que contiene los datos
    public static final String KEY_MUSIC_TRACK_OBJECT = "cz.calrafen.findyourphone.music.TRACK_OBJECT";

    public static final String KEY_LOADER_ARTIST_NAME = "cz.calrafen.findyourphone.KEY.ARTIST";

    public static final String ACTION_VOLUME = "cz.calrafen.findyourphone.volume.ACTION_KEY";
    public static final String VOLUME_VALUE = "cz.calrafen.findyourphone.volume.VALUE";

}
