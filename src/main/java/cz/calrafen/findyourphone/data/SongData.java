/*
 * Carries one track's title, artist, album and path, plus two flags, between components as a
 * Parcelable. Android reads the Parcel back in order. So writeToParcel and the private Parcel
 * constructor must keep the same field order: four strings, then two ints. CREATOR is the entry
 * point Android uses to rebuild the object from that Parcel.
 */
package cz.calrafen.findyourphone.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track as it travels in intents between the pager, the watch and MusicService.
 */
public class SongData implements Parcelable {

    private String title;
    private String artist;
    private String album;
    private String path;
    private boolean playing;
    /**
     * When true, playing this track also opens the alarm screen. MusicQueryHandler sets it for
     * every song it lists, and the tests' play(true) gets an AlarmActivity while play(false) gets
     * none.
     */
    private boolean showAlarmActivity;

    public SongData() {
    }

    /**
     * Must read in exactly the order writeToParcel wrote. Swapping two reads would put, for
     * example, the artist into the title, and nothing would report it.
     */
    private SongData(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false. Any nonzero value reads back as
        // true.
        playing = in.readInt() != 0;
        showAlarmActivity = in.readInt() != 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isShowAlarmActivity() {
        return showAlarmActivity;
    }

    public void setShowAlarmActivity(boolean showAlarmActivity) {
        this.showAlarmActivity = showAlarmActivity;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeInt(playing ? 1 : 0);
        dest.writeInt(showAlarmActivity ? 1 : 0);
    }

    public static final Parcelable.Creator<SongData> CREATOR = new Parcelable.Creator<SongData>() {
        @Override
        public SongData createFromParcel(Parcel in) {
            return new SongData(in);
        }

        @Override
        public SongData[] newArray(int size) {
            return new SongData[size];
        }
    };
}
