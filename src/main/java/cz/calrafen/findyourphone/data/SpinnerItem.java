package cz.calrafen.findyourphone.data;

/**
 * An artist of the spinner and the path of one of its tracks, whose cover stands for it.
 */
public class SpinnerItem {

    private String artist;
    private String path;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
