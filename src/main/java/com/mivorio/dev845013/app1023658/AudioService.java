/*
 * Plays a Playlist through one MediaPlayer at a time, driven by started-service commands and
 * MediaPlayer callbacks on the main thread. A PLAY for another list is parked in the pending
 * fields while a PendingIntent loads that list; onPlaylistLoaded posts the result back and the
 * parked track starts. startTrack is the single path to a new track: it releases the old player,
 * announces the change and prepares asynchronously, after which onPrepared, onCompletion and
 * onError move the state on. Each state change is copied into the attached playlist's playerState.
 */
package com.mivorio.dev845013.app1023658;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Commands arrive as started-service intents (PLAY with
 * TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT); bound screens read the state through the getters.
 * Every change is announced with a local broadcast: STATE_CHANGED (STATE = the PlayerState name),
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev845013.app1023658.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Consecutive playback errors; callers reset it on every hand-over and command. */
    public int errorCount;

    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at this instance. A
     * list that loads while no service exists is dropped.
     */
    private static volatile AudioService sInstance;

    // Read by the screens' cache sync tasks on a worker thread, hence volatile.
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;

    /**
     * Used as the mode when there is no playlist or the list has none, and setRepeatMode writes
     * both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoResume;
    /**
     * Set by a PAUSE during Preparing so that onPrepared enters Paused instead of starting. A PLAY
     * of the same track and releasePlayer clear it.
     */
    private boolean pauseWhenPrepared;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    // A PLAY for a playlist other than the current one waits here until that list is loaded.
    private String pendingPlaylistId;
    /**
     * -1 means no index, which play() turns into the list's current track.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        sInstance = this;
    }

    /** Binding only hands out the service; the action of the bind intent is not acted on. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            // START_NOT_STICKY means the system does not restart the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
        // A missing or out-of-range type keeps the previous one, whose ordinal every STATE_CHANGED
        // carries.
        if (type >= 0 && type < PlayerType.values().length) {
            playerType = PlayerType.values()[type];
        }

        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before Stopped is announced, so listeners never see Stopped while
        // a player is still held.
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the list only; the track that is playing goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list takes the current state, because setState updates only the list attached at
        // that moment.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a prepared track is loaded, so position and duration exist. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True when the current track is read from the network rather than from an asset. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** Position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // In Preparing and Stopped the player is not asked, and -1 is returned.
        return isPrepared() && player != null ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 when it is unknown. */
    public int getDuration() {
        if (!isPrepared() || player == null) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration of zero or less is reported as -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        // Seeking before prepare is ignored. When a seek completes, onSeekComplete broadcasts the
        // new position.
        if (isPrepared() && player != null) {
            player.seekTo(ms);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, else its uri; while a list loads for a PLAY, the title sent with it. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            // currentItem is never set back to null, so pendingTitle is used only before any track
            // has started in this instance.
            return pendingTitle != null ? pendingTitle : "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        // The playlist's own mode wins, and the service field is the fallback.
        return p != null && p.repeatMode != null ? p.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    /** The order lives in the playlist: screens set it there and shuffle the list themselves. */
    public Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist p = playlist;
        return p != null && p.playbackOrder != null ? p.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist managers on their worker thread when a list was read. A PLAY that
     * waits for this list (download-and-play) then starts its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The load is posted to the main thread, where every other state change happens, so the
        // pending fields are not touched from the loader's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = sInstance;
                if (service != null) {
                    service.handleLoadedPlaylist(playlist);
                }
            }
        });
    }

    /** Called with the expanded list; the screens hand it over to the service themselves. */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events from any player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        // A successful prepare ends the run of consecutive errors.
        errorCount = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused);
        } else {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist p = playlist;
        if (p == null) {
            stopPlayback();
        } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (p.next(Playlist.AdvanceReason.COMPLETED)) {
            int index = p.getCurrentIndex();
            startTrack(p, index, p.getItem(index));
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            fail("Playback error (" + what + ", " + extra + ")");
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void handleLoadedPlaylist(Playlist loaded) {
        // Only a list matching the parked id is acted on. Any other list, or a load after the PLAY
        // was already served, is ignored.
        if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        // The index is read before the pending fields are cleared.
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        // The list is attached before play, so play works on the loaded list.
        setPlaylist(loaded);
        errorCount = 0;
        play(index);
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // A null playlist id always plays from the current list.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            // Another list: it is loaded first, and onPlaylistLoaded plays the track.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // Without a load intent, the request stays parked until something calls
            // onPlaylistLoaded with that id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        play(index);
    }

    /** Plays the track at index; -1 or another invalid index means the list's current track. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        // Example: with 5 tracks, index 7 falls back to the current index, and when that is
        // invalid as well, to 0.
        if (!p.isValidIndex(index)) {
            index = p.getCurrentIndex();
            if (!p.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = p.getItem(index);
        // Asking for the track already loaded does not restart it. Paused resumes, Preparing drops
        // a pending pause, and Playing keeps going.
        if (player != null && state != PlayerState.Stopped && isSameItem(item, currentItem)) {
            p.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else if (state == PlayerState.Preparing) {
                pauseWhenPrepared = false;
            }
            return;
        }
        startTrack(p, index, item);
    }

    /**
     * A PAUSE in Stopped or Paused does nothing.
     */
    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stopPlayback() {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // stopSelf ends the started service, but bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void skip(boolean forward) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        // The list moves its own index and reports whether it moved. When it does not, the current
        // track keeps playing.
        boolean moved = forward ? p.next(Playlist.AdvanceReason.MANUAL) : p.previous();
        if (moved) {
            int index = p.getCurrentIndex();
            startTrack(p, index, p.getItem(index));
        }
    }

    private void startTrack(Playlist p, int index, AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists and late events from
        // the old one fail the mp != player check.
        releasePlayer();
        p.setCurrentIndex(index);
        currentItem = item;

        // The text is current before Preparing is announced: the screens read it then.
        sendNowPlayingText();
        setState(PlayerState.Preparing);
        // TRACK_CHANGED follows STATE_CHANGED(Preparing) and carries the new index.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);

        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        // player is set before any data source call, so fail() releases this player when setup
        // throws.
        player = mp;
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist folder when one is set: "music" and "a.mp3" open "music/a.mp3".
                String path = p.folder != null && p.folder.length() > 0 ? p.folder + "/" + item.uri : item.uri;
                // openFd throws for an asset stored compressed, and that exception goes to fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // With a descriptor source the caller closes the descriptor, and it may do so
                    // once setDataSource has returned.
                    afd.close();
                }
                streaming = false;
            } else {
                mp.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once, and onPrepared or onError follows later on the main
            // thread.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    /** Stopped is announced before ERROR, because the screens blank the title on Stopped. */
    private void fail(String message) {
        errorCount++;
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        // A null message, such as from an exception without one, becomes a generic text.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message != null ? message : "Playback error");
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These flags describe the released player, so they are cleared with it.
        streaming = false;
        pauseWhenPrepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // The attached list's playerState therefore always matches the service.
            p.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every STATE_CHANGED carries the state's name and the ordinal of the player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** The same instance, or two items with the same uri (a reloaded copy of the list). */
    private static boolean isSameItem(AudioItem a, AudioItem b) {
        // Example: two items built separately with uri a.mp3 match, while items with a null uri
        // match only when they are the same object.
        return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
    }
}
