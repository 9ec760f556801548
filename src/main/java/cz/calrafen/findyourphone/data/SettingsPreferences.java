package cz.calrafen.findyourphone.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Keeps the stored settings in memory, read once at construction from the main preferences file.
 * Setters write the file synchronously, then update the cached field.
 */
public class SettingsPreferences {

    /**
     * Key which represents the volume that the user has selected.
     */
    public static final String KEY_VOLUME_VALUE = "key_volume_value";

    public static final String KEY_LAST_SELECTED_ARTIST = "key_last_selected_artist";

    public static final String KEY_LAST_SELECTED_TRACK = "key_last_selected_track";

    private static final String KEY_CUSTOM_SONG_URL = "key_system_song_url";

    private static final String KEY_CUSTOM_SONG_NAME = "key_custom_song_name";

    private static final String KEY_CUSTOM_SONG_ARTIST = "key_custom_song_artist";

    private static final String KEY_CUSTOM_SONG_ALBUM = "key_custom_song_album";

    /**
     * key which represents the main SharedPreferences.
     */
    private static final String PREFERENCES_MAIN_KEY = "main_preferences";

    /**
     * getInstance keeps whichever context was passed on the first call.
     */
    private static SettingsPreferences sInstance = null;
    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mPreferencesEditor;

    private int volumeValue;
    private String urlCustomSong;
    private String songCustomName;
    private String songCustomAlbum;
    private String songCustomArtist;
    private String lastSelectedArtist;
    private String lastSelectedTrack;

    public SettingsPreferences(Context context) {
        mContext = context;
        initPreferences();
    }

    public static SettingsPreferences getInstance(Context context){
        if (sInstance == null){
            sInstance = new SettingsPreferences(context);
        }
        return sInstance;
    }

    public SharedPreferences getSharedPreferences(){
        return mPreferences;
    }

   private void initPreferences(){
       mPreferences = mContext.getSharedPreferences(PREFERENCES_MAIN_KEY, Context.MODE_PRIVATE);
       // get songUrl
       // get default ringtone
       Uri actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                mContext, RingtoneManager.TYPE_RINGTONE);
       // With no default ringtone, the fallback is an empty string, not null.
       String url = actualDefaultRingtoneUri != null ?
               actualDefaultRingtoneUri.toString() : "";
       // Until a custom song is stored, the default ringtone in effect at construction is used.
       urlCustomSong = mPreferences.getString(KEY_CUSTOM_SONG_URL, url);

       songCustomName = mPreferences.getString(KEY_CUSTOM_SONG_NAME, "");
       songCustomArtist = mPreferences.getString(KEY_CUSTOM_SONG_ARTIST, "");
       songCustomAlbum = mPreferences.getString(KEY_CUSTOM_SONG_ALBUM, "");

       lastSelectedArtist = mPreferences.getString(KEY_LAST_SELECTED_ARTIST, "");
       lastSelectedTrack = mPreferences.getString(KEY_LAST_SELECTED_TRACK, "");

       AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
       int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

       // Until a volume is saved, the default is the music stream's current volume on the stored
       // 0–100 scale.
       volumeValue = mPreferences.getInt(KEY_VOLUME_VALUE,
               streamVolume * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
   }

    /**
     *
     * @return String representing URL where sound is.
     */
    public synchronized String getUrlCustomSong(){
        return urlCustomSong;
    }

    /**
     *
     * @param urlCustomSong String representing an url.
     */
    public synchronized void setUrlCustomSong(String urlCustomSong){
        // commit blocks until the file is written; the cached field changes only afterwards.
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_CUSTOM_SONG_URL, urlCustomSong);
        mPreferencesEditor.commit();
        this.urlCustomSong = urlCustomSong;
    }

    /**
     *
     * @return String representing the name of a track.
     */
    public synchronized String getSongCustomName(){
        return songCustomName;
    }

    /**
     *
     * @param songCustomName String representing name of a track.
     */
    public synchronized void setSongCustomName(String songCustomName){
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_CUSTOM_SONG_NAME, songCustomName);
        mPreferencesEditor.commit();
        this.songCustomName = songCustomName;
    }

    /**
     * @return String representing the name of the artist for track selected.
     */
    public String getSongCustomArtist() {
        return songCustomArtist;
    }

    /**
     *
     * @param songCustomArtist String representing the name of the artist for track selected.
     */
    public synchronized void setSongCustomArtist(String songCustomArtist) {
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_CUSTOM_SONG_ARTIST, songCustomArtist);
        mPreferencesEditor.commit();
        this.songCustomArtist = songCustomArtist;
    }

    /**
     * @return String representing the name of the album for track selected.
     */
    public synchronized String getSongCustomAlbum(){
        return songCustomAlbum;
    }

    /**
     * @param songCustomAlbum String representing the name of the album for track selected.
     */
    public synchronized void setSongCustomAlbum(String songCustomAlbum){
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_CUSTOM_SONG_ALBUM, songCustomAlbum);
        mPreferencesEditor.commit();
        this.songCustomAlbum = songCustomAlbum;
    }

    /**
     * Retorna el volumen almacenado convertido a la escala del Stream 3 - Musica.
     *
     * @return Volumen para reproducir.
     */
    public synchronized int getVolumeValue(){
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored value is on a 0–100 scale. With a stream maximum of 15 and a stored 50: 0.15
        // × 50 = 7.5, rounded up to 8. Any stored value above 0 gives at least 1.
        int i = (int) Math.ceil(((1f * maxVolume) / 100f) * volumeValue);
        // Stored values above 100 would exceed the stream maximum, so they are clamped.
        if (i > maxVolume)
            i = maxVolume;

        return i;
    }

    public synchronized int getMaxVolume(){
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * Retorna el volumen a almacenado para ser seteadoen el SeebBar. Este valor no
     * representa el volumen que se usara para reproducir música dado que este valor se
     * aplica a un máximo de 100.
     *
     * @return Volumen almacenado.
     */
    public synchronized int getVolumeValueForSeekBar(){
        // Raw 0–100 value, not a stream volume.
        return volumeValue;
    }

    /**
     *
     * @param volumeValue Representa el volumen que se necesita setear.
     */
    public synchronized void setVolumeValue(int volumeValue){
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putInt(KEY_VOLUME_VALUE, volumeValue);
        mPreferencesEditor.commit();
        this.volumeValue = volumeValue;
        AudioManager audio = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
        // Applies the converted level to the music stream at once; flags 0 shows no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, getVolumeValue(), 0);
    }

    /**
     * @return String that represents the last artist selected by the user.
     */
    public synchronized String getLastSelectedArtist(){
        return lastSelectedArtist;
    }

    /**
     *
     * @param lastSelectedArtist String that represents the artist selected by the user.
     */
    public synchronized void setLastSelectedArtist(String lastSelectedArtist){
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_LAST_SELECTED_ARTIST, lastSelectedArtist);
        mPreferencesEditor.commit();
        this.lastSelectedArtist = lastSelectedArtist;
    }

    /**
     * @return String representing the last track selected.
     */
    public synchronized String getLastSelectedTrack(){
        return lastSelectedTrack;
    }

    /**
     *
     * @param lastSelectedTrack String representing the last track selected by the user.
     */
    public synchronized void setLastSelectedTrack(String lastSelectedTrack){
        mPreferencesEditor = mPreferences.edit();
        mPreferencesEditor.putString(KEY_LAST_SELECTED_TRACK, lastSelectedTrack);
        mPreferencesEditor.commit();
        this.lastSelectedTrack = lastSelectedTrack;
    }


}
