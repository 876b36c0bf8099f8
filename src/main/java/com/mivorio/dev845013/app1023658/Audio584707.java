/*
 * Shows a track list loaded through Audio584707_PlaylistManager and, from a row's context menu, a
 * track-info dialog. onCreate sends a LOAD request to the manager service. The receiver registered
 * between onStart and onStop takes the loaded playlist, or asks for an EXPAND from resource arrays
 * when loading fails, and on each success it swaps the playlist into the adapter. Track info uses
 * two managed dialogs. Picking the menu item sets gettingTrackItem and shows the progress dialog,
 * whose onPrepareDialog starts a stream, asset or remote lookup. The result handlers fill the
 * track fields and show the info dialog, and those fields survive recreation through the saved
 * instance state.
 */
package com.mivorio.dev845013.app1023658;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Track list screen. It lists its playlist, loaded through its playlist manager, and shows track
 * info from a row's context menu.
 */
public class Audio584707 extends MivorioActivity implements PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context-menu group of the track-info item. The item id is the track position.
     */
    private static final int TRACK_INFO_ID = 6;

    /**
     * Dialog ids used with showDialog and removeDialog, also by the Audio584707_TrackInfo* classes.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * The progress dialog shown during a lookup; preparing it is what starts the lookup.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The same file name is used for loading, expanding and saving.
     */
    private static final String PLAYLIST_FILENAME = "Audio584707_playlist.json";

    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.";

    /**
     * Created along with the activity, so its posted tasks run on the main thread, where dialogs
     * can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Sends and receives app-local broadcasts; the manager's outcome broadcasts arrive through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only between onStart and onStop, so broadcasts that arrive while the activity is
     * stopped are missed.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private RecyclerView recyclerView;

    /**
     * Null until the first LOADED or EXPANDED broadcast brings a playlist, so the menu code checks
     * it before use.
     */
    private Playlist playlist;

    /**
     * Content view of the info dialog, set when that dialog is created; it is read to refill the
     * fields and to save the scroll offset.
     */
    private View trackInfoView;

    /**
     * The item chosen for the current lookup. onPrepareDialog reads it, and it is cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem gettingTrackItem;

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * The stream uri whose status page failed. canQueryStream returns false for it, so it is not
     * queried again.
     */
    volatile String lastBadStreamUrl;

    /**
     * State of the track info dialog, kept across recreation through the instance state. The
     * comment holds the stream server's status, the file is the item's uri.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's scroll offset, applied by a posted scrollTo each time the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFile;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584707_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // These keys are the ones written in onSaveInstanceState.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = icicle.getString("LastBad7Html");
            trackTitle = icicle.getString("TrackInfoTitle");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackYear = icicle.getString("TrackInfoYear");
            trackComment = icicle.getString("TrackInfoComment");
            trackFile = icicle.getString("TrackInfoFile");
            // This key is written only while the info dialog was showing, so otherwise the offset
            // defaults to 0.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
        }

        // One day in milliseconds: an older saved playlist is expanded again from the arrays.
        loadPlaylist(24L * 60L * 60L * 1000L);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second onStart without onStop from registering a second receiver.
        if (playlistReceiver == null) {
            String prefix = Audio584707_PlaylistManager.getActionPrefix();
            // The filter matches the manager's three outcome broadcasts; each action is the
            // manager's prefix plus a fixed name.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            // Setting it to null marks the receiver as unregistered, so the next onStart registers
            // a new one.
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A pending metadata load is cancelled, so nothing is delivered to this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        // Clears gettingTrackItem as well, so the destroyed instance holds no request.
        clearTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * A lookup still pending is not kept: the progress dialog restored after recreation finds no
     * item and reports the failure.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is saved only in this branch; in every other case the restored value
                // falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoComment", trackComment);
        outState.putString("TrackInfoFile", trackFile);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAge as the maximum age in
     * milliseconds. The outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Explicit intent to the manager service; the action is the manager's prefix plus
        // action.LOAD.
        Intent intent = new Intent(Audio584707_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, this, Audio584707_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager receives an empty playlist template through the static setCurrentPlaylist, and
     * the resource ids of the track arrays through extras. It saves the result to
     * PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio584707_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), Audio584707_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio584707/playlist_1023658_845013_584707";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClass = getClass().getName();
        // The template is set before startService, so it is already in place when the EXPAND
        // request is sent.
        Audio584707_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio584707_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio584707_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio584707_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio584707_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The adapter is created once. Later calls swap the current playlist into it.
     */
    private void refreshPlaylistAdapter() {
        // Without a recycler view there is nothing to attach the playlist to, so the call does
        // nothing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // A row tap does nothing on this screen; rows offer their context menu.
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist,
                    R.layout.audio_list_row_audio584707));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Handles the manager's broadcasts while the activity is started. LOADED and EXPANDED both
     * take the manager's current playlist; NOT_LOADED starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio584707_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = Audio584707_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old playlist and the adapter as they are.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshPlaylistAdapter();
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or stale file: the playlist is built again from the resource arrays.
                expandPlaylist();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range position leaves the menu empty, so no info item is
        // offered.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The position is stored as the item id, so onContextItemSelected can find the
                // track again.
                menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items in the TRACK_INFO_ID group are handled here; all others go to the superclass.
        if ((item.getGroupId() == TRACK_INFO_ID) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // gettingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to choose and start the lookup.
                gettingTrackItem = audioItem;
                showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
            // Returns true even when the item has gone, so the selection still counts as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * False for null and for the uri held in lastBadStreamUrl.
     */
    private boolean canQueryStream(String url) {
        // E.g. when lastBadStreamUrl is "a", "a" gives false and "b" gives true; a null url is
        // always refused by the first test.
        return ((url != null) && (!url.equals(lastBadStreamUrl)));
    }

    /**
     * The lookup has ended: the task and the item it ran for are dropped.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * The info dialog shows its new content from the top.
     */
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a stream's status result. The dialog work is posted to the handler, which was
     * created on the main thread along with the activity.
     */
    void showTrackInfo(final AudioItem trackItem, final DialogResult result) {
        // Cleared right away on the calling thread, so the progress dialog's cancel listener then
        // finds no task to cancel.
        clearTrackInfoRequest();
        handler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed before the info dialog is shown, so both are
                // never open together.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String trackName = trackItem.title;
                String infoText = "";
                // A null or empty result shows only the item title and an empty comment.
                if ((result != null) && (result != DialogResult.empty())) {
                    String newLine = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // The song title goes below the item title after two line separators, e.g.
                        // "Station", a blank line, then "Song".
                        trackName += newLine + newLine + result.getSongTitle();
                    }
                    // Any nonzero status counts as online and zero as offline.
                    infoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                    infoText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                    infoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                    infoText += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                    // Every status line except the bitrate line ends in a separator, so the text
                    // has five lines with no trailing break.
                    infoText += getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackTitle = trackName;
                // The stream has no tags, so artist, album and year are emptied and their sections
                // hidden. The status text goes into the comment and the uri into the file field.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackComment = infoText;
                trackFile = trackItem.uri;
                resetTrackInfoDialog();
                showingTrackInfo = true;
                // All fields are set before this call, because onPrepareDialog reads them to fill
                // the view.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Their contents are
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // The listener acts only while a task is held. If there is none, the cancel just
                // dismisses the dialog without removing it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running load and removes the dialog, so the next
                        // request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoRequest();
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState reach the fields through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The description section shows the item's file on this screen.
                ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_file);
                // Both OK and cancel clear showingTrackInfo, so the fields are no longer refilled
                // and the scroll offset is no longer saved.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog call. For the info dialog it refills the fields. For the progress
     * dialog it starts the lookup, whose results go to the Audio584707_TrackInfo* classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are refilled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string instead.
                title.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackFile);
                // The scroll is posted so it runs after the dialog has laid out its content.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Read into a local so every branch works on the same item.
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem == null) {
                // Nothing to look up: the progress dialog is removed and the failure is shown,
                // posted so they run after dialog preparation has returned.
                handler.post(new Audio584707_TrackInfoErrorTask(this));
            } else if (audioItem.type.isLiveStream()) {
                // Live streams are queried only when their uri differs from lastBadStreamUrl.
                if (canQueryStream(audioItem.uri)) {
                    RadioMetadataTask radioTask = new RadioMetadataTask(new Audio584707_TrackInfoListener(this, audioItem));
                    trackInfoTask = radioTask;
                    // The task is stored before execute, so a cancel can reach it while it runs.
                    radioTask.execute(audioItem.uri);
                } else {
                    // A known bad uri is not queried again; DialogResult.empty() shows just the
                    // title and an empty status.
                    showTrackInfo(audioItem, DialogResult.empty());
                }
            } else if (audioItem.isAsset()) {
                try {
                    // Asset uris are relative to the playlist folder, when it has one.
                    String folder = playlist.folder;
                    // E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves the uri unchanged.
                    String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + audioItem.uri : audioItem.uri;
                    // The descriptor goes to AssetMetadataTask, which closes it after reading.
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio584707_TrackInfoResultCallback(this, audioItem));
                    trackInfoTask = assetTask;
                    assetTask.execute(afd);
                } catch (IOException e) {
                    // An asset that cannot be opened shows its info without tags.
                    handler.post(new Audio584707_TrackInfoFallbackTask(this, audioItem));
                }
            } else {
                // Any other item goes to CacheCheckTask with its uri, and its result comes back
                // through the same callback class as for assets.
                CacheCheckTask remoteTask = new CacheCheckTask(new Audio584707_TrackInfoResultCallback(this, audioItem));
                trackInfoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
            }
        }
    }

    /**
     * A section's heading, divider and text are shown together when the value is non-empty and
     * hidden together otherwise.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // E.g. null and "" both hide the section, while "1999" shows it.
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so no earlier value stays in the view.
        text.setText(value);
        text.setVisibility(visibility);
    }
}
