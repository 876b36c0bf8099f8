/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording
 * progress as a status string in SharedPreferences and reporting outcomes as local broadcasts.
 * onHandleIntent dispatches on the action: load reads a file through Playlist.Loader and checks
 * its age, expand rebuilds the current playlist with extra tracks from string-array resources
 * through Playlist.Builder, and save writes the current playlist out. The result of a load or
 * expand is kept in a static field that other components read and set through the static
 * accessors. A cancel request is intercepted in onStartCommand on the main thread, where it raises
 * a flag and signals the active loader and builder while the worker may still be busy.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584715_PlaylistManager extends IntentService {

    /**
     * The prefix without its trailing dot is also the SharedPreferences file name used by
     * setStatus and getStatus, so changing it moves where the status is stored.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.";


    /**
     * Replaced by each load and save so it refers to the latest operation; volatile because
     * onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.Loader loader;
    /**
     * Builder of the latest expand, kept so a cancel request or onDestroy can stop it mid-build.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by the cancel action and never cleared in this class, so every later load or expand
     * handled by this instance takes its cancelled path.
     */
    private volatile boolean cancelled; // true if cancellation requested

    /**
     * Assigned in onCreate; every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus, so broadcasts can include it without
     * reading preferences; onDestroy checks it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives any one service instance; written by load, expand and
     * setCurrentPlaylist and read by expand and save, with no synchronization.
     */
    private static Playlist currentPlaylist;


    /**
     * The name given to the superclass becomes the name of the worker thread.
     */
    public Audio584715_PlaylistManager() {
        super("Audio584715_PlaylistManager");
    }

    /**
     * Names with action. are requests sent to this service; names with broadcast. are results it
     * sends out.
     */
    public final static String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",

            ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_FILENAME = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS";

    /**
     * Max age 0 makes loadPlaylist accept a file of any age; an intent without this extra would
     * get the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio584715_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A failed read
     * stores ERROR_LOADING; a cancelled one leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;
        // The field is replaced before loading starts so a cancel arriving meanwhile reaches this
        // loader.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began rather
                // than when it finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load matches neither branch, so no status is set here and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) { // file loaded

                    final long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any file. Otherwise the age must lie in
                    // 0..maxAge: with the 86,400,000 ms default, a file 90,000,000 ms old is
                    // stale, and so is a timestamp later than now (negative age).
                    if (!(maxAge > 0) || (age >= 0 && age <= maxAge)) { // age OK
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded(ret);
                    } else { // stale file
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) { // file not loaded (failed)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // Caught ahead of IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // Same preferences file as setStatus: the action prefix without its final dot.
        final SharedPreferences prefs = context.getSharedPreferences(Audio584715_PlaylistManager.ACTION_PREFIX.substring(0, Audio584715_PlaylistManager.ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // notify interested activities that the playlist has been saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager .sendBroadcast(broadcastIntent);
                // Returning here on success keeps the error status and broadcast below from
                // running.
                return;

            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid input or a failed write; the error broadcast carries the filename
        // only when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value once this
     * returns. The blocking write happens on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String playlistId) {
        // The status extra comes from the status field, so callers set the failure status first,
        // as each caller here does.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager .sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, since an expand builds a new playlist.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand can be followed by a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is stopped through its cancelMode field and the builder through cancel();
        // either is signalled only while running or pending.
        if (status != PlaylistStatus.SAVING // never cancel a save in progress
                && loader != null
                && (loader.isRunning()
                || loader.isPending())) {
            loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread. Each branch sets a status before
     * starting work so getStatus can report progress.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent, for example when the service is restarted; nothing
        // is done then.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means a 24-hour limit; createLoadIntent passes 0 to disable the check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // default: 24 hours
            if (file != null && !"".equals(file)) {
                final Playlist playlist = loadPlaylist(file, maxAge);
                // Any cancel signal (the flag, the loader or the builder) sends control to
                // CANCELLED_LOADING below, even if a playlist came back.
                if (!cancelled
                        && (loader == null
                        || !loader.isCancelled())
                        && (playlistExpander == null
                        || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager .sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // nothing loaded or created, still have a path so notify caller and return
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);

                    broadcastManager .sendBroadcast(broadcastIntent);
                    return;
                }
                // else cancel handling below
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(file, null);
                return;
            }

            // Reached when the filename extra is absent or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(file, null);
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {
                Playlist newPlaylist = null;
                final String oldPlaylistId = oldPlaylist.id;
                // An absent id stays 0, which is not a valid resource id, so getStringArray below
                // throws Resources.NotFoundException for it.
                final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The flag is checked once before building; a cancel during the build is detected
                // afterwards through playlistExpander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the old id, title and metadata, and the four
                        // resource arrays supply the added tracks.
                        playlistExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(
                                            resFilesId),
                                    titles = resources.getStringArray(
                                            resTitlesId),
                                    descriptions = resources.getStringArray(
                                            resDescriptionsId),
                                    trackTypes = resources.getStringArray(
                                            resTrackTypesId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.link = oldPlaylist.link;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            newPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled builder wins even when build() produced a playlist, so
                // currentPlaylist keeps the old one.
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    // note we'll never leave the expanded playlist in place in this case
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the new playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager .sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same thread after the broadcast, moving the status
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                    return;
                } else {
                    // if newPlaylist is null, report error and return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else {
                // notify caller of error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its input is valid; with a null playlist or
            // filename it goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // no action needed, we've already handled this
        }
    }

    /**
     * The cancel action is acted on in onStartCommand; onHandleIntent ignores it.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can reach work the
        // worker thread is doing now; the cancel intent is still queued by the superclass call
        // below.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf with no start id asks to stop the whole service; onDestroy then signals the
            // loader and builder again if they are still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
