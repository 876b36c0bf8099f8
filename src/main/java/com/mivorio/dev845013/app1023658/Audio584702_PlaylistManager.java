/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests as they arrive on the main thread. The status is kept in a volatile
 * field and also written to private SharedPreferences, so the static queries can read it from
 * other components without a service instance. Error broadcasts read the field, so each path sets
 * the status first. The loaded or expanded playlist lives in a static field that EXPAND and SAVE
 * start from. Outcomes go out through LocalBroadcastManager, and AudioService is called directly
 * for each loaded or expanded playlist.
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

public class Audio584702_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy set its cancel mode from the
     * main thread.
     */
    private volatile Playlist.Loader loader;
    /**
     * Set on each EXPAND and left in place afterwards, so later LOAD and EXPAND requests in the
     * same instance still check its cancelled state.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a CANCEL request and never cleared, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audio584702_PlaylistManager() {
        super("Audio584702_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.LOAD",
                null,
                context,
                Audio584702_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // accepts a playlist of any age.
        loadIntent.putExtra(
                "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an IOException.
     * Cancelled loads set no status here; the caller reports them.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                long requestedAt = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment the load was requested, not from when it
                    // finished.
                    long age = requestedAt - loader.timestamp;

                    // e.g. with the 24-hour default of 86,400,000 ms and a timestamp two hours
                    // old, age is 7,200,000 and the playlist is FRESH; a timestamp later than the
                    // request gives a negative age and counts as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(
                        "com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Only setStatus writes this key, always as an enum name, so valueOf maps it back
                // to the constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // The action and broadcast names in this class start with this prefix; the extra keys use
        // a different one.
        return "com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or missing file name or playlist ends in ERROR_SAVING plus an error broadcast
        // that carries the file name, which may be null.
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is persisted before the write, so onDestroy leaves the loader running and
        // isSaving reports it.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.Loader(playlist);

        if (loader != null) {
            try {
                loader.write(this, fileName);
                // SAVED is persisted before PLAYLIST_SAVED is sent, so a receiver that queries
                // getStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);

                //send broadcast to notify others that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences, so broadcastError and onDestroy see the new
        // status even while the write is in progress.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this to report
        // the right cause.
        intent.putExtra(
                "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS",
                status.name());

        if (fileName != null) {
            intent.putExtra(
                    "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                    fileName);
        }

        if (playlistId != null) {
            intent.putExtra(
                    "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending load is switched to
        // cancel mode.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so that isLoading reports the request while it runs.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent
                        .getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent
                        .getLongExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (long) 24 * 60 * 60 * 1000); // 24 hours

                //receiving a filename is mandatory
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // On return, the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it stays
                // LOADING when the loader was cancelled.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // A cancellation from any of the CANCEL flag, the loader or a held expander turns
                // the result into CANCELLED_LOADING, even if a playlist was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            //send broadcast that the playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcast.putExtra(
                                    "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(
                                "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING makes isLoading and isSaving both report true until the expansion
                // ends.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works on whatever playlist a previous LOAD or setCurrentPlaylist left;
                // with none, it ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Each array id must name a string-array resource, and the 0 default names
                    // none, so all four extras must be supplied.
                    int filesResourceId = intent
                            .getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent
                            .getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent
                            .getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent
                            .getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent
                            .getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
                    // Only an empty file name blocks the save; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(fileName)
                            && intent
                            .getBooleanExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's id, title, description and link,
                            // and takes its tracks from the four resource arrays.
                            playlistExpander = new Playlist.Builder(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.link = sourcePlaylist.link;
                                playlist = playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during the build discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The status goes to EXPANDED before AudioService is called and the
                        // broadcast is sent, and becomes SAVING then SAVED only if a save follows.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            //send broadcast that the playlist has expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, so the status stays SAVING from here until the
                // write ends.
                setStatus(PlaylistStatus.SAVING);

                Playlist sourcePlaylist = currentPlaylist;
                String fileName = intent
                        .getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");

                // Saves the static playlist, so the result depends on the last LOAD or EXPAND that
                // succeeded.
                savePlaylist(sourcePlaylist, fileName);
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first, so requests that check it afterwards stop.
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
