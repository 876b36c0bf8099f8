/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus in
 * both a field and a private shared-preferences file. A load reads a named file through
 * Playlist.Loader, can reject it by age, and makes it the static current playlist. An expand
 * rebuilds that playlist with tracks from four string-array resources and can then save it, and a
 * save writes the current playlist through a Loader. Cancel requests act at once in onStartCommand
 * on the main thread, and other components read progress through the static status queries, which
 * read the preferences.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in
 * a background thread and reports the results with local broadcasts.
 */
public class Audio584703_PlaylistManager extends IntentService {

    /**
     * Each action string starts with the value getActionPrefix returns; onHandleIntent dispatches
     * on LOAD, EXPAND and SAVE, while CANCEL does its work in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.CANCEL";

    /**
     * These go through LocalBroadcastManager, so only receivers in this process get them, and
     * every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * NOT_LOADED is sent only when a load ends without a playlist and without being cancelled;
     * ERROR covers an empty file name, cancellations and failed expands and saves, and both carry
     * the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores, and getStatus reads, the status name in the
     * shared-preferences file.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes use getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy. loader holds the reader during a load and the writer
     * during a save.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand and never cleared in this class, so any later request this
     * instance handles is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Audio584703_PlaylistManager() {
        super("Audio584703_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because that check only runs when
     * the limit is above 0.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio584703_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded Playlist if it was loaded successfully. Returns <code>null</code> if the
     * file does not exist, if there is an error loading the file, if loading was stopped or if the
     * file has not been modified for longer than the specified maximum age
     * @param playlistFileName name of the playlist file
     * @param maxFileAgeMillisecs maximum file age, or 0 for no limit
     * @return The loaded Playlist if it was loaded successfully, <code>null</code> if not.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxFileAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is taken before the read, so the file's age is measured from when the
                // request began rather than from when the read ends.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A cancelled read returns null without changing the status here; the caller
                // decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10000, timestamp 4000 and limit 5000 give age 6000, which is
                    // over the limit, so the result is STALE. A timestamp later than now gives a
                    // negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    if (maxFileAgeMillisecs > 0 && (age < 0 || age > maxFileAgeMillisecs)) {
                        // If it is stale (last modified time undetermined or too long ago)
                        // then it is not considered loaded.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only this branch sets FRESH and tells AudioService, before the caller
                    // broadcasts PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // A missing file is NOT_FOUND and is not logged; other I/O errors are
                // ERROR_LOADING. In both cases null is returned and the caller sends
                // PLAYLIST_NOT_LOADED with this status.
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }


    /**
     * Reads the status persisted by setStatus rather than a field, so it works from any component
     * without a service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                // The stored text must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other string.
                String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }


    /**
     * Every ACTION_ and BROADCAST_ string begins with this value, so a caller can test a received
     * action with startsWith.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.";
    }


    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // Save the playlist
        boolean saved = false;
        // A null playlist, or a null or empty name, skips the write, so saved stays false and the
        // method ends in ERROR_SAVING.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            // SAVING is set before the writer replaces loader, so onDestroy sees it and
            // leaves the write running.
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces any loader left from an earlier load, so a later cancel or
            // onDestroy acts on this writer.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached after a skipped write or an IOException; the status is set first because
        // broadcastError copies the current status into its intent.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }

    }


    /**
     * commit() writes synchronously, so a getStatus right after this sees the new value. The file
     * name must match the one getStatus uses.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write, so broadcastError and onDestroy on this
        // instance see the new value even if the preferences cannot be opened.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status already set by the caller, so callers must call setStatus first; the file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * The static accessors share the field with onHandleIntent; a playlist set here is the one the
     * next EXPAND or SAVE request uses.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio584703_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as loading, so this is true for the whole expansion as well as for a file
     * load.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so this is true during any expansion, even one that was not
     * asked to save afterward.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is fetched here, before any intent is handled, because every
        // handler path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only told to cancel through cancelMode; the load itself checks the flag
        // and returns, and a load cancelled this way is reported as CANCELLED_LOADING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel a load in progress; a save in progress is left to complete.
            loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }
        // A cancelled builder makes the EXPAND handler report CANCELLED_EXPANDING instead of
        // installing the new playlist.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancel an expansion in progress
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so the loads, resource reads and writes below do not block
        // the main thread; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a saved playlist into memory
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0, which disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;
                // An empty name is rejected before any read, and the status goes straight from
                // LOADING to ERROR_LOADING.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    // On return, status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it is
                    // still LOADING when the read was cancelled.
                    newPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // Cancellation is checked after the load finishes, so a cancel that arrives
                    // during the read overrides whatever the load returned.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the shared current playlist before
                                // the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist sees it.
                                currentPlaylist = newPlaylist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here gives the reason: STALE for an old file, NOT_FOUND
                            // for a missing one, ERROR_LOADING for a failed read.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the tracks from the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared current playlist; with none loaded the expand fails at once
                // with ERROR_EXPANDING and a null playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id must be supplied, because a missing extra reads as 0, and
                    // getStringArray with 0 throws instead of returning an empty array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // A null file name still passes this test, so a save can be requested without
                    // a name, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read, and reports the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the current playlist's id, title, description and
                            // image URL; its tracks come from the four arrays added below.
                            playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // The builder is checked after building, so a cancel sent during addTracks or
                    // build discards the result even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast, then the optional save runs last, moving the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, playlistFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists; playlistId is still null here, so
                    // the error broadcast carries neither an id nor a file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is the current playlist at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING with the given name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, so that they take effect while
     * another queued request is still being processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each request arrives, before the request is queued, so a
        // cancel reaches a loader or builder while the worker is still busy with another request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel for any load
                // or expansion still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
