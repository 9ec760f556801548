/*
 * Callbacks for a music player's state: preparing, playing, paused, stopped, completed, or failed.
 */
package cz.calrafen.findyourphone.impl;

public interface MusicPlayerListener {
    public void isPreparing();
    public void isPlaying();
    public void isPaused();
    public void isStopped();
    public void isComplete();
    public void onError();
}
