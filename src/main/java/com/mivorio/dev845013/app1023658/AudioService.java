package com.mivorio.dev845013.app1023658;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer. SKELETON: the AudioService issue fills in the bodies.
 */
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public int errorCount;

    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    public void setAutoResume(boolean autoResume) { throw new UnsupportedOperationException(); }
    public PlayerState getState() { throw new UnsupportedOperationException(); }
    public boolean isPlaying() { throw new UnsupportedOperationException(); }
    public boolean isPaused() { throw new UnsupportedOperationException(); }
    public boolean isStopped() { throw new UnsupportedOperationException(); }
    public boolean isPrepared() { throw new UnsupportedOperationException(); }
    public boolean isStreaming() { throw new UnsupportedOperationException(); }
    public int getCurrentPosition() { throw new UnsupportedOperationException(); }
    public int getDuration() { throw new UnsupportedOperationException(); }
    public void seekTo(int ms) { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public String getNowPlayingText() { throw new UnsupportedOperationException(); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
    public Playlist.PlaybackOrder getPlaybackOrder() { throw new UnsupportedOperationException(); }
    public String getPlayAction() { throw new UnsupportedOperationException(); }
    public String getPauseAction() { throw new UnsupportedOperationException(); }
    public String getStopAction() { throw new UnsupportedOperationException(); }
    public String getPreviousAction() { throw new UnsupportedOperationException(); }
    public String getNextAction() { throw new UnsupportedOperationException(); }

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist previous) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
