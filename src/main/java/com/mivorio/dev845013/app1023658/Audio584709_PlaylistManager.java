/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * IntentService, and reports each outcome to other components through local broadcasts. Each step
 * writes a PlaylistStatus into private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from outside the service. The loaded or expanded playlist is
 * kept in a static field. Expanding and saving then read that field, so a load has to succeed
 * before either of them can run. Cancel requests are handled in onStartCommand on the main thread,
 * and that thread reaches the worker's loader and expander through volatile fields.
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

public class Audio584709_PlaylistManager extends IntentService {


    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS";


    private LocalBroadcastManager broadcastManager;


    private static final String ACTION_LOAD =
            "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.CANCEL";


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis is above zero. Without this extra, onHandleIntent would use its one-day
     * default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio584709_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Returns null when the load is cancelled, fails, is too old or the file is missing. STALE,
     * NOT_FOUND and ERROR_LOADING tell these apart. A cancelled loader returns without changing
     * the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can set its cancelMode from the main thread while load() is blocking here.
        loader = new Playlist.Loader();
        if (null == loader) {
            return null;
        }

        try {
            // The clock is read before loading, so the time the load takes is not counted as part
            // of the file's age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            // Failure is recorded before the shared return below. A cancelled load that did not
            // fail leaves the status at LOADING, and onHandleIntent then turns it into
            // CANCELLED_LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // A negative age means the file's modified time is later than the clock reading
            // taken before loading.
            final long age = now - loader.timestamp;

            // Example: maxAgeMillis 86400000, now 1000000000, timestamp 900000000 gives an age of
            // 100000000, which exceeds the limit, so the status becomes STALE and null is
            // returned.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only for a fresh playlist; stale, missing or failed loads
            // return before this point.
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // map a missing file to NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }



    static final String PLAYLIST_MANAGER_PREFS =
            "com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the status that setStatus last committed and returns UNKNOWN when none has been stored
     * yet. A stored string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs
                = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * The field is static, so any caller in the process can replace the playlist that a later
     * expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A missing playlist or an empty or null filename is reported as ERROR_SAVING. A null
        // filename is simply left out of the error broadcast.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load. onDestroy does not cancel the loader
        // while the status is SAVING, so a write in progress is allowed to finish.
        loader = new Playlist.Loader(playlist);
        if (null == loader) return;

        try {

            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The return skips the error path, so the code after the try block runs only when
            // write threw.
            return;

        } catch (final IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, which is why they are volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * commit() writes synchronously, so the new status can be read through getStatus as soon as
     * this method returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs
                = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into EXTRA_STATUS so receivers can tell the cause apart, for example
     * CANCELLED_EXPANDING from ERROR_EXPANDING. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here and as saving in isSaving, so both report true while
     * an expansion is running.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio584709_PlaylistManager() {
        super("Audio584709_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load has its cancelMode
        // set; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
        }

        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one queued intent at a time. A CANCEL intent also reaches this
     * method after onStartCommand has acted on it, so no work is done for it here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (null == intent) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoading reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;

            // A missing or empty filename fails at once, without creating a loader.
            if (null != filename && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loading was cancelled
            if (cancelled || (null != loader && loader.isCancelled())
                    || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // At this point status holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
            // It is sent as EXTRA_STATUS so receivers can tell why no playlist arrived.
            if (null == playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (null != playlist) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The playlist is stored before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
            Playlist playlist = null;
            String filename = null;
            // The static field is copied to a local once, so the whole expansion uses one source
            // even if the field is replaced during the work.
            Playlist sourcePlaylist = currentPlaylist;
            boolean saveAfterExpanding = false;

            if (null == sourcePlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing extra leaves an id of 0, and getStringArray rejects that with
            // Resources.NotFoundException. Callers therefore need to supply all four array ids.
            filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test. In that case savePlaylist's own guard reports
            // ERROR_SAVING after the expansion.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {

                final Resources resources = this.getResources();
                if (null != resources) {
                    // The new playlist keeps the source's id, title, author, description and
                    // image, and takes its tracks from the four resource arrays.
                    expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                    if (null != expander) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        expander.author = sourcePlaylist.author;
                        expander.description = sourcePlaylist.description;
                        expander.imageUrl = sourcePlaylist.imageUrl;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // expansion was cancelled
            if ((null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }

            if (null != playlist) {

                // EXPANDED is stored and AudioService is told before the broadcast.
                // currentPlaylist is replaced, so a later SAVE writes the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (null != playlist) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving after the EXPANDED broadcast moves the status on to SAVING and then SAVED
                // or ERROR_SAVING, with its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;

            }
            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
