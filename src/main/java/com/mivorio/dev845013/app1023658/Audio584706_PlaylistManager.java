/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome through local broadcasts. A load reads a stored playlist
 * through Playlist.Loader and accepts it only if it is young enough. An expand rebuilds the
 * current playlist with tracks taken from string-array resources and can save the result. A save
 * writes it back through a Loader. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static helpers, while the loaded
 * or expanded playlist is shared through a static field.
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

public class Audio584706_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PREFS_NAME = "com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent Loader, whether for reading or for writing; it is volatile because
     * cancel requests and onDestroy touch it from the main thread while the worker thread runs it.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;
    /**
     * Mirrors the value last written by setStatus; broadcasts report it as EXTRA_STATUS, and
     * onDestroy checks it to spare an ongoing save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by ACTION_CANCEL, it stays true for the life of this service instance, so any later
     * load or expand that this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every caller in the process; it is replaced after a successful load or expand and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio584706_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio584706_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio584706_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a playlist built by this
        // helper is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so it is left alone and the file write
        // can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Stop a file operation that is still in progress.
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread instead of waiting in the queue. Otherwise
            // it would only reach onHandleIntent after the running request had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued, and onHandleIntent does nothing for a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during the read wins even if a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist on success
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached with a null playlist, for example when its status is STALE,
                        // NOT_FOUND or ERROR_LOADING. EXTRA_STATUS lets receivers tell these cases
                        // apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);                        
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from the last successful load or expand; with
                // none, it goes straight to ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;
                    final int filesResourceId, titlesResourceId, 
                            descriptionsResourceId, trackTypesResourceId;
                    final String filename;
                    final boolean saveAfterExpanding;
                    final Resources resources = getResources();

                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename makes the empty-string test pass, so saving can still be
                    // requested; savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        if (resources != null) {
                            // The new builder keeps the source playlist's id and title, and the
                            // lines below copy its description, author and image URL. Only the
                            // tracks come from the four resource arrays.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] audioFileNames = resources.getStringArray(filesResourceId);
                                final String[] audioTitles = resources.getStringArray(titlesResourceId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] audioTrackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(
                                        audioFileNames, audioTitles, audioDescriptions, audioTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes priority over any result produced.
                    if (expander != null && expander.isCancelled()) {
                        // Cancel expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // Expanding succeeded
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told about the expanded playlist before any
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the shared playlist, so a later ACTION_SAVE writes the
                            // expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
    
                        // The save runs on this same worker thread, so the status passes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Here there was no current playlist, so playlistID is still null and the
                    // error broadcast carries only the status.
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before the shared playlist is read, so onDestroy does not cancel
                // the write.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when it was read without cancel or failure and passed the age
     * check; otherwise it returns null, with the status left as STALE, NOT_FOUND, ERROR_LOADING
     * or, after a quiet cancel, LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();

        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before the load, so the time spent reading does not count
                // toward the file's age.
                final long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read without an exception leaves the status at LOADING and returns
                // null; a failed one ends as ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a 24-hour limit and a timestamp 25 hours old, the age of
                    // 90000000 ms is over 86400000, so the playlist is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE whenever a limit is set.
                    final long ageInMilliseconds = currentMillis - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not parsed, so the method returns null.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                // This catch comes before the IOException one, so a missing file is reported as
                // NOT_FOUND and not as a general load error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a new Loader and broadcasts either PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy and ACTION_CANCEL now act on this writer.
            loader = new Playlist.Loader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is stored with commit, which writes synchronously, so getStatus in another
     * component sees the new value as soon as this returns. Callers set the status before
     * broadcasting, because broadcasts report the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ACTION_ and BROADCAST_ constants start with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back
     * through valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, since an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends BROADCAST_ERROR with the current status, and adds the filename and playlist id only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unsynchronized static access: writes happen on the worker thread, and readers in other
     * threads get whatever was last set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
