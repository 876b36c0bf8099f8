/*
 * Runs an audio player screen: a RecyclerView of playlist tracks above play, pause, previous,
 * next, shuffle and repeat controls, driven through a bound AudioService. onCreate builds the
 * playlist from resource arrays or asks Audio584706_PlaylistManager to load or expand it, and the
 * manager's broadcasts hand the result back through its static current playlist. onStart binds the
 * service and registers three local broadcast receivers, and onStop undoes both, so service
 * updates reach the controls only between the two. Shuffle and repeat modes live in shared
 * preferences and are copied into both playlists. A track context menu adds info dialogs, sound
 * setting behind permission prompts, sharing and cache actions.
 */
package com.mivorio.dev845013.app1023658;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen with a track list and playback controls.
 */
public class Audio584706 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * These control views are found by id on first use and then cached. onStop drops
     * trackTitleView and seekBar, and refreshPlaybackUi looks seekBar up again on every call, so
     * those two are fetched from the current layout after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView positionText;
    private SeekBar seekBar;
    private TextView durationText;

    /**
     * Set once in onCreate. Each receiver field below is non-null exactly while that receiver is
     * registered: onStart registers only when the field is null, and onStop unregisters it and
     * nulls the field. This keeps a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in by audioServiceConnection when the binding completes and cleared in onDestroy; a
     * disconnect only clears serviceBound. Most methods check it for null, because until the
     * connection arrives the screen works on its own playlist alone.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives.
     * onStart therefore does not bind a second time while a bind is pending, and onStop still
     * unbinds a binding that has not connected yet. serviceBound is set only in
     * onServiceConnected.
     */
    private boolean bindRequested = false;

    /**
     * These switches control the track context menu entries and, through shareOptionEnabled, the
     * toolbar share action. All start true and nothing in this class assigns them. Both the menu
     * builders and onContextItemSelected test them, so a disabled action is neither shown nor
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * These fields hold the contents of the track info dialog. showTrackInfo writes them and
     * onPrepareDialog copies them into trackInfoView. They are saved and restored through the
     * instance state bundle, so a recreated activity redraws the same dialog; trackInfoScrollY
     * keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private static boolean initialFlag = true;

    /**
     * When true and no explicit autoPlayTrack is set, the first track (index 0) is played once
     * both the service and the playlist are ready. refreshPlaylistAdapter and onServiceConnected
     * reset it after acting, and onCreate starts it at false.
     */
    private boolean autoPlayPending;

    /**
     * True when the playlist goes through Audio584706_PlaylistManager (load, expand, save) rather
     * than being built in place. It decides whether onRestart reloads or re-expands and whether
     * onStop saves the playlist file. It is carried through the instance state.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the refresh action in the options menu. startProgressWhenReady
     * records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available.
     */
    private boolean needRefreshAction;

    private boolean startProgressWhenReady;

    /**
     * Null while the options menu is not built, or when the menu lacks the refresh action.
     * startRefreshSpinner and stopRefreshSpinner both check it before changing the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it
     * whether the current theme is the material one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    int appLabelResId = -1;

    /**
     * One file name serves loading, expanding, saving and the deferred load intent of the
     * offline-and-play action, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio584706_playlist.json";

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * This is the playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist. After that, index changes made here and in
     * the service act on one object.
     */
    private Playlist playlist;

    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 when absent. It is consumed
     * once: whichever of onServiceConnected and refreshPlaylistAdapter first sees both a playlist
     * and the service handles it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Current phase of the paused-state blink. Each blinkTimer tick applies it to positionText and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the track info error
     * and fallback paths post to it, so the dialog work runs there rather than on whichever thread
     * delivered the result.
     */
    private final Handler handler = new Handler();

    /**
     * Besides stopping the timer, this forces the position text visible, because the blink may
     * have stopped on its INVISIBLE phase. Nothing happens when the timer or the text view has not
     * been set up yet.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (positionText != null)) {
            blinkTimer.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running cache reconciliation, if any. onStop cancels it and drops the reference, so its
     * onPostExecute skips the redraw.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheApi cacheListener;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Connection for the cache service. On connect it reads the service from the binder's
     * serviceReference, marks cacheBound, and points the service at its working and merge file
     * names. On disconnect only cacheBound and cacheListener are cleared; audioCacheService keeps
     * its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio584706_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }

    };

    /**
     * Reconciles the cache states of the playlist's tracks with the files on disk and the playing track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist and services the task reads. The task reaches everything
         * through this field rather than through the enclosing instance.
         */
        Audio584706 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // refresh becomes true whenever a cache item's state is written, and onPostExecute
            // redraws the list only in that case. The first branch runs when the audio service is
            // bound and also reconciles playing states; the second branch only compares cache
            // records with files on disk.
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When caching is not allowed, exists stays false in every check below. Any item
                // recorded as cached or downloaded is then reset as if its file were gone.
                boolean allowCache = NetworkUtils.canUseCache();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the service is playing another playlist, the empty item is used as the
                    // current track. No row here then counts as current, and playing or streaming
                    // marks are cleared from all of them.
                    AudioItem currentTrack = (isPlaylistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends the
                    // scan between items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            // Only URIs the cache service knows about are reconciled. Other items
                            // skip straight to the current-track check below.
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as cached whose file cannot be found is marked
                                // not downloaded. For example, a track whose cache file was
                                // deleted from the cache folder becomes downloadable again.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (allowCache) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            exists = new File(path).exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (allowCache) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            exists = new File(path).exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are
                                // allowed, the item is downloadable, and it is not a live stream.
                                // Any other state goes to the else branch. There, a PLAYING or
                                // STREAMING mark left on a track that is not the service's current
                                // one is changed to STOPPED.
                                if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                }
                                else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlaylistMatch || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }
                            // For the service's current track, the state is taken from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused. Nothing is written for any other player state.
                            if (isPlaylistMatch) {
                                if (isCurrentTrack) {
                                    CacheItem.CacheState state = null;
                                    if (activity.audioService.isPlaying()) {
                                        state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    if (state != null) {
                                        activity.audioCacheService.setItemStatus(url, state);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run; playing marks and
                    // queued downloads are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String podcastUrl = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(podcastUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(podcastUrl);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (allowCache) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            exists = new File(path).exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(podcastUrl, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (allowCache) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            exists = new File(path).exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(podcastUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(podcastUrl, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. It redraws every row only when the scan changed something and
            // the task was not cancelled.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter controller = activity.recyclerView.getAdapter();
                    if (controller != null) {
                        controller.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private View trackInfoView;

    AudioItem gettingTrackItem;

    MetadataLoadTask trackInfoTask;

    /**
     * Builds the toolbar menu. The share action is pinned to the toolbar or removed, depending on
     * shareOptionEnabled. The refresh action is kept only when needRefreshAction is set; in that
     * case it is remembered in refreshMenuItem, and any spinner requested earlier starts on it
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes building the menu and supplies the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
     * repeat modes. For example, a stored REPEAT_MODE of ALL_TRACKS checks repeat_mode_all, and
     * any order other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.PlaybackOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem currentShuffleMenuItem = shuffleMenu.findItem(itemId);
                if (currentShuffleMenuItem != null) {
                    currentShuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentRepeatMenuItem = repeatMenu.findItem(itemId);
                if (currentRepeatMenuItem != null) {
                    currentRepeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time one of this screen's dialogs is shown. For DIALOG_TRACK_INFO it copies the
     * stored track fields into the dialog view. For DIALOG_TRACK_INFO_PROGRESS it starts the
     * metadata task for gettingTrackItem, whose result ends up in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists only after onCreateDialog has built this dialog.
            // showingTrackInfo is false once the user has dismissed it.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title is replaced with the no-title text, so the title row
                    // is never blank.
                    String titleText = getString(R.string.track_has_no_title);
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText = trackTitle;
                    }
                    title.setText(titleText);
                }
                // Each optional field has a heading, a divider line and a text view, and the three
                // are shown or hidden together. An empty artist, album, year, stream info or
                // description hides its whole group with GONE, so no empty heading is left behind.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; before layout the saved offset could not be reached. The
                        // offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // gettingTrackItem is set by the track info context entry or restored from saved
            // state. It is reassigned below because showTrackInfo and the cancel path clear it.
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                // Live streams are queried only when their uri differs from lastBadStreamUrl.
                // Otherwise the info dialog opens at once with an empty result.
                if (audioItem.type.isLiveStream()) {
                    if (canQueryStream(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        // Live streams are queried with RadioMetadataTask on the stream uri, using
                        // a listener that holds this activity and the item.
                        RadioMetadataTask radioTask = new RadioMetadataTask(new Audio584706_TrackInfoListener(this, audioItem));
                        trackInfoTask = radioTask;
                        radioTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DialogResult.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    ResultCallback listener = new Audio584706_TrackInfoResultCallback(this, audioItem);
                    // Assets are opened relative to the playlist's folder when it has one. For
                    // example, folder "tracks" and uri "song.mp3" give "tracks/song.mp3". A null
                    // or empty folder leaves the uri as it is.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio584706_TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        // Other items go through CacheCheckTask with their uri. Every path reports
                        // back through Audio584706_TrackInfoResultCallback.
                        CacheCheckTask remoteTask = new CacheCheckTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to query, so an error task is posted to the
                // handler.
                if (handler != null) {
                    handler.post(new Audio584706_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Cases that set wasHandled return true without involving the base class. The shuffle cases
     * change the mode but leave wasHandled false. Like every unhandled id, they therefore also
     * reach super.onOptionsItemSelected, which then decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                wasHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // When the service has a prepared track, the share text comes from it: the
            // listening-to phrase with the now playing text, followed by the track uri when it can
            // be shared. The no_track placeholder is not used as a title, so a prepared service
            // with no text shares just the uri.
            case R.id.share:
                wasHandled = true;
                String sharedText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if ((playingTitle != null) && (playingTitle.length() > 0)
                            && !playingTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += audioItem.uri;
                        }
                    }
                } else {
                    // Without a prepared service, the playlist's current track is described by
                    // buildNowPlayingText, provided the playlist has a current index.
                    if ((playlist != null)) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            sharedText = buildNowPlayingText(audioItem);
                        }
                    }
                }
                // Empty text falls back to "listening to" with the name AppColors gives for
                // appLabelResId.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppColors.getLabel(this, appLabelResId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                break;
            // Stop is sent as an intent to the service class rather than as a direct call, like
            // the other playback commands here.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
            // Refresh saves the list position and asks the playlist manager to expand the playlist
            // again. The result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                wasHandled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        if (!wasHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dialog ids for showDialog and removeDialog: the progress dialog shown while metadata loads,
     * and the dialog that shows the results.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * The uri for which canQueryStream returns false. It is volatile, so a value written on another
     * thread is seen on the main thread.
     */
    volatile String lastBadStreamUrl;

    /**
     * Sets the repeat icon and tint. OFF uses the plain icon with secondaryColor, ONE_TRACK uses
     * the repeat-one icon with primaryColor, and ALL_TRACKS uses the plain icon with primaryColor.
     * The SRC_IN filter at the end replaces any filter set inside the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                // An unmatched mode sets its own filter and returns before the shared filter
                // below.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference. The preference is written with commit, so a getRepeatMode
     * call right after sees it. A toast shows only for a non-empty message, so menu selections,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, with OFF as its default, so the playlist and service values below are
     * consulted only if the preferences object is null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Tints the shuffle indicator: primaryColor while shuffling, secondaryColor while sequential.
     * SHUFFLE keeps whatever drawable the button already has; the other cases set the shuffle
     * icon.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on the local playlist and, separately, on the service's playlist, shuffling
     * each when the order is SHUFFLE. The service copy is shuffled only when there is no local
     * playlist or hasSameOrder reports a different order. A service playlist that already matches
     * the new local order is therefore not shuffled again. The choice is then shown and stored
     * under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playbackOrder = playbackOrder;
                if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                    if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode. The PLAYLIST_MODE preference, defaulting to SEQUENTIAL,
     * decides unless the preferences object is null. An unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Shows pause while playing and play otherwise. It counts as playing only when the service is
     * playing this screen's playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the uri held in lastBadStreamUrl.
     */
    private boolean canQueryStream(String url) {
        return ((url != null) && (!url.equals(lastBadStreamUrl)));
    }

    /**
     * Called from the info tasks with the metadata result, or with an empty one. It clears the
     * in-flight task and item at once, then posts the dialog work to handler. That work removes
     * the progress dialog, fills the track fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog copies those fields into the view.
     */
    void showTrackInfo(final AudioItem trackItem, final DialogResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String infoText = "";
                    String trackName;
                    // A null or empty result shows only the track title, with an empty stream info
                    // block.
                    if ((result == null) || (result == DialogResult.empty())) {
                        trackName = trackItem.title;
                    } else {
                        // With a result, the stream's song title follows the track title after a
                        // blank line. The stream info block then lists, one per line: status
                        // (online when status is non-zero), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String newLine = System.getProperty("line.separator");
                        trackName = trackItem.title;
                        if (result.getSongTitle().length() > 0) {
                            trackName += newLine + newLine + result.getSongTitle();
                        }
                        infoText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        infoText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        infoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        infoText += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        infoText += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackTitle = trackName;
                    trackShoutcast = infoText;
                    // Artist, album and year are blanked, so onPrepareDialog hides any values left
                    // from an earlier track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    canQueryStream(trackItem.uri);
                }
            });
        }
    }

    /**
     * True only with a bound service, a local playlist, and the service holding the same playlist
     * by isSameAs. The play state of the controls and the handling of most broadcasts depend on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True while the track info dialog is meant to be open. The OK button and cancel clear it, and
     * it is saved so a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * answer is true. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request and track, then asks the user to confirm. OK opens the system
     * write-settings screen, and onActivityResult resumes with handleStoragePermission if the
     * grant was given. The negative button or a cancel clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackId) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackId;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, with
                        // PERMISSION_REQUEST_WRITE_SETTINGS as the request code that onActivityResult
                        // checks.
                        intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * This is the second step of setting a sound. If storage permission is already granted, it
     * calls setRingtone at once and clears the pending fields. Otherwise it asks for the
     * permission, after a rationale dialog or directly, using the request type as the request code
     * so onRequestPermissionsResult can map the answer back to a ringtone, notification or alarm.
     */
    private void handleStoragePermission(int requestType, int trackId) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case PERMISSION_TYPE_RINGTONE:
                    setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM:
                    setRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingPermissionRequest, set to requestType above, serves as
                                // the request code here.
                                ActivityCompat.requestPermissions(Audio584706.this,
                                        permissions,
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener);
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this,
                        permissions,
                        requestType);
            }
        }
    }

    /**
     * A missing telephony service counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that trackId
     * names an item, and that the item is not a live stream; each failure shows its own toast. A
     * device without a phone is also refused for TYPE_RINGTONE, but not for notification or alarm
     * sounds. The work itself goes to SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int trackId, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null and shows the "could not get item" error.
                if (playlist.isValidIndex(trackId)) {
                    audioItem = playlist.getItem(trackId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean result = true;
                        if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            result = false;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (result) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener handles the dialog being cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Each tick shows or hides the position text and flips blinkVisible, so the time blinks while
     * playback is paused. The timer is started when the service reports Paused and stopped through
     * stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (positionText != null) {
                positionText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; every caller in this class passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Builds the "listening to" share text for a track: its title with artist, album and year, plus its link.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The title gets a parenthesised, comma-separated list of whichever of artist, album and
        // year are non-empty. For example, title "Song" with artist "A" and year "1999" gives
        // "Song (A, 1999)". Album "B" and year "1999" alone give "Song (B, 1999)". With none of
        // them, "Song" is left unchanged.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space. The title is non-empty at this point,
                // so the space is always added.
                if (audioItem.hasShareableUri()) {
                    text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening-to string, or left empty so callers can
        // substitute their own fallback text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request type and track index are held between asking for a permission and receiving the
     * answer; -1 means nothing is pending.
     */
    int pendingPermissionRequest = -1;

    int pendingTrackIndex = -1;

    /**
     * The three sound types double as runtime permission request codes, which is how
     * onRequestPermissionsResult knows which sound to set.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;

    private static final int PERMISSION_TYPE_NOTIFICATION = 2;

    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult. It differs from the
     * three permission types.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set when a non-configuration instance is being retained, and cleared on each pause.
     */
    private boolean retainingConfig;

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues with the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the answers to the storage permission request. A grant for one of the three sound
     * types sets that sound on the remembered track; a denial does nothing. The pending request
     * and track are cleared afterwards in every case, and other request codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds this screen's dialogs, once per id until removed. Cancelling the progress dialog
     * cancels the running metadata task and clears its fields. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a task is running. removeDialog then discards
                        // the dialog, so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track placeholder to tell a real title from the idle text.
     * It is saved across recreation.
     */
    private String statusText;

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist in one of
     * three ways. It asks the manager to load the playlist, or builds it directly from resource
     * arrays when it cannot be expanded, or, when the manager is already loading, waits for its
     * broadcast. Theme colours are applied last, once the inflated controls exist.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean trackInfoPending = false;

        setToolbarTitle(R.string.Audio584706_activity_title);

        // The music controls are inflated into the stub here, before the button lookups below,
        // which find views inside that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every playback button and both indicators send their clicks to onClick; missing views
        // are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to its items do not alter its own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelResId as not yet chosen.
        if (appLabelResId == -1) {
            appLabelResId = AppColors.getLabelResId(this);
        }

        // Restores the fields that onSaveInstanceState wrote under the same keys. trackInfoPending
        // notes that a metadata query was in progress; below, it makes the playlist load use a
        // maximum age of 0.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = icicle.getString("LastBad7Html");
            gettingTrackItem = icicle.getParcelable("GettingTrackInfo");
            trackInfoPending = (gettingTrackItem != null);
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // A saved status is put back in the title view right away, so the screen does not show
            // a blank title before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // This screen starts a load only when the manager is not already loading. An expandable
        // playlist is loaded with a maximum age of 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms),
        // or 0 while the track info dialog is showing or pending. A fixed playlist is built from
        // the resource arrays with the stored shuffle and repeat modes and attached to the list
        // straight away.
        if (!Audio584706_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584706_track_types, R.array.Audio584706_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio584706/playlist_1023658_845013_584706";
                builder = builder.addTracks(this, R.array.Audio584706_track_files,
                        R.array.Audio584706_track_titles,
                        R.array.Audio584706_track_descriptions,
                        R.array.Audio584706_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the flags come from saved state when there is any;
            // otherwise they are worked out again here. A running expansion shows the refresh
            // spinner.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584706_track_types, R.array.Audio584706_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio584706_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Tints used for the controls until applyThemeColors replaces them. primaryColor marks active
     * controls and secondaryColor marks inactive indicators.
     */
    private int primaryColor = 0xdfffffff;

    private int secondaryColor = 0xdfffffff;

    /**
     * -1 means no text colour. The primary colour then comes from the toolbar theme, or keeps its
     * current value when the theme has no toolbar style. The secondary colour starts equal to the
     * primary one and is derived from it when a toolbar style exists.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarStyle), primaryColor);
        }
        // primaryColor goes to play, pause, previous, next and the time and title texts.
        // secondaryColor goes to the shuffle and repeat indicators, which updateShuffleIndicator
        // and updateRepeatIndicator later retint according to the mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Background colour applied to the controls bar from the toolbar swatch.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The field toolbarColor receives swatchColor, while textColor goes to applyThemeColors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The controls bar takes the toolbar's swatch colour as its background, so it matches
            // the toolbar.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen can be reached only under the material theme, as reported by themeChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    /**
     * Class names of the parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584706_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Coming back from the stopped state re-syncs an expandable playlist with the manager. An
     * EXPANDED status triggers another expansion, and a SAVED one triggers a load with the 24-hour
     * maximum age. Other statuses, and fixed playlists, leave the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio584706_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are saved on every pause, so refreshPlaylistAdapter can
     * later scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate restores, under the same keys. The dialog's scroll offset is read from
     * the live view only while the info dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start/stop cycle, because bindRequested blocks a second
        // bindService while the first is still connecting. The bind intent carries the START
        // action and the player type extra to the service.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent beginIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null,
                        this, AudioService.class);
                beginIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                bindService(beginIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if its field is null, matching onStop, which
        // unregisters it and nulls the field. The audio service receiver listens for state, now
        // playing text, position, track change and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results arrive from SetRingtoneService as RINGTONE_SET or ERROR.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        // PlaylistManagerReceiver acts on all of them except saved.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn right away. Until the service connects this shows the idle
        // state, and onServiceConnected redraws them again.
        refreshPlaybackUi();
    }

    /**
     * One Toast is reused with its text replaced, so quick repeated taps on the indicators update
     * a single toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again when the service connects on the next start.
        stopBlink();
        // An expandable playlist is written to its file on stop, unless the manager is already
        // saving it.
        if (playlistExpandable) {
            if (!Audio584706_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, since bindService
        // was called in either case.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next start look the views up again. progressUpdater
        // also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A metadata task that is still running is cancelled, and the pending item and the service
        // reference are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the playback buttons and the two indicators. Play hands this playlist to the
     * service, resets its error count and starts the current index. Previous and next go to the
     * service when it plays this playlist and otherwise only move the local current track. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shuffle toggles between SEQUENTIAL
     * and SHUFFLE.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int targetId = v.getId();
            if (targetId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, the play request asks for index 0; otherwise it uses the
                    // playlist's current index as it is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (targetId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving locally only changes which row is marked current, so the list is
                    // redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter controller = recyclerView.getAdapter();
                        if (controller != null) {
                            controller.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter controller = recyclerView.getAdapter();
                        if (controller != null) {
                            controller.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (targetId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } else if (targetId == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    /**
     * Each entry is added with its action as the group id and the row position as the item id, and
     * onContextItemSelected reads both back. For example, long-pressing row 3 with sharing enabled
     * adds an item with group SHARE_ID (4) and id 3. Nothing is added for a missing playlist or an
     * invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO_ID, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry is offered only on devices with a phone, matching the
                    // check in setRingtone.
                    if (isPhoneAvailable()) {
                        menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the item id as the track position. An item id
     * of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the query for it.
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Each sound entry first makes sure the app can write system settings, then
                // continues with the storage permission step. The pending request carries the
                // track across the permission screens.
                case RINGTONE_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_TYPE_RINGTONE, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case NOTIFICATION_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_TYPE_NOTIFICATION, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, menuItemId);
                        }
                    }
                    break;
                case ALARM_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_TYPE_ALARM, menuItemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, menuItemId);
                        }
                    }
                    break;
                // Sharing a row uses the same text as the toolbar share without a service. When
                // the track has neither a title nor a uri, it falls back to the app label.
                case SHARE_ID:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String sharedText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                sharedText = buildNowPlayingText(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            AppColors.getLabel(this, appLabelResId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case PLAY_ID:
                case PLAY_NOW_ID:
                    playTrack(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the service's
                // playlist. The service's auto-resume is switched off before the command is sent.
                case PLAY_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_NOW:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart sets the row's saved progress to 0 in the cache service. If the row is
                // the service's current track, playback also seeks to the start. The list is
                // redrawn whenever anything was reset.
                case RESTART_NOW:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuItemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter controller = recyclerView.getAdapter();
                            if (controller != null) {
                                controller.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Offline-and-play builds a PLAY intent for the service with the track index,
                // playlist id, manager prefix, title, and a PendingIntent that loads the playlist
                // file. It wraps this intent in a PendingIntent and hands it to the cache service
                // to fire after downloading. Without a bound cache service, the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY set. Live streams and items that cannot
                // be downloaded are skipped.
                case OFFLINE_AND_PLAY_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent uses a request code from IdGenerator.next.
                            // PendingIntents that share a request code and differ only in extras
                            // would resolve to the same one.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String podcastTitle = audioItem.title;
                            Intent continueIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY",
                                    null, this, AudioService.class);
                            continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", menuItemId);
                            continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", pl.id);
                            }
                            continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio584706_PlaylistManager.getActionPrefix());
                            if (podcastTitle != null) {
                                if (!podcastTitle.isEmpty()) {
                                    continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", podcastTitle);
                                }
                            }
                            Intent loadIntent = Audio584706_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            PendingIntent loadAndContinue = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            continueIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT", loadAndContinue);
                            PendingIntent pi = PendingIntent.getService(this, requestCode, continueIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download queues the file through the bound cache service, or starts that service
                // with a DOWNLOAD intent and AUTOPLAY set to false.
                case DOWNLOAD_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Clearing cancels the track's download, and does so only when the cache service
                // is bound.
                case CLEAR_ID:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Remove deletes the cached file, either through the bound service or with a
                // DELETE intent to it.
                case REMOVE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Row taps play the track; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds this activity's list position and player state.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Marks the track current, then starts it through the service with a PLAY intent carrying the
     * index. It needs both an adapter row at trackIndex and a bound service; otherwise only the
     * current index changes. trackTitleView is dropped so refreshPlaybackUi sets the title again,
     * and if the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter controller = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (controller != null) ? (AudioItem) controller.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Context menu group ids. onContextItemSelected switches on them, so each must be distinct.
     * onCreateTrackContextMenu adds only the info, ringtone, notification, alarm and share ids.
     */
    private static final int TRACK_INFO_ID = 6;

    private static final int PLAY_ID = 14;

    private static final int PLAY_NOW_ID = 15;

    private static final int PLAY_PAUSE = 16;

    private static final int STOP_NOW = 17;

    private static final int RESTART_NOW = 18;

    private static final int RINGTONE_ID = 1;

    private static final int NOTIFICATION_ID = 2;

    private static final int ALARM_ID = 3;

    private static final int SHARE_ID = 4;

    private static final int OFFLINE_AND_PLAY_ID = 11;

    private static final int DOWNLOAD_ID = 12;

    private static final int CLEAR_ID = 13;

    private static final int REMOVE_ID = 19;

    /**
     * Redraws the controls from the service. When the service plays this playlist, the seek bar is
     * enabled with the track duration as maximum, the position and duration texts are set, and
     * progressUpdater is scheduled one second out while playing. Otherwise everything returns to
     * the idle state with the no_track title, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                boolean playerActive = audioService.isPrepared();
                seekBar.setEnabled(true);
                if (playerActive == true) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not looked up
                    // yet, no status exists, or the status is the no_track placeholder. Any other
                    // text, such as an error message, is not overwritten.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    // A value of -1 from getCurrentPosition means no position; the bar then sits
                    // at 0 and the text shows 0:00. A duration of -1 is shown as 0:00 in the same
                    // way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setPositionText(currentTime);
                    int duration = audioService.getDuration();
                    String durationTime;
                    if (duration != -1) {
                        durationTime = TimeFormatter.format(duration);
                    } else {
                        durationTime = "0:00";
                    }
                    setDurationText(durationTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek, and only when the service plays this playlist.
                // The position text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setPositionText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setPositionText("0:00");
                setDurationText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter controller = recyclerView.getAdapter();
                if (controller != null) {
                    controller.notifyDataSetChanged();
                }
            }
        }
    }

    private void setPositionText(String position) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.time_current);
        }
        if (positionText != null) {
            positionText.setText(position);
        }
    }

    private void setDurationText(String duration) {
        if (durationText == null) {
            durationText = (TextView) findViewById(R.id.time_total);
        }
        if (durationText != null) {
            durationText.setText(duration);
        }
    }

    /**
     * statusText is stored before the view is touched, so the status survives even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each run reads the position, updates the bar and text, and schedules itself one second later
     * while the service keeps playing. It stops rescheduling when playback stops, when the service
     * reference is gone, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setPositionText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAge as the maximum age
     * in milliseconds. The outcome arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.LOAD",
                null, Audio584706.this, Audio584706_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist template with the storage path, the stored shuffle and repeat modes and
     * this class as owner, and hands it to the manager. It then asks the manager to fill the
     * template from the track resource arrays and save it under PLAYLIST_FILENAME. The spinner
     * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio584706_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio584706/playlist_1023658_845013_584706";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio584706_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584706_track_files);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584706_track_titles);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584706_track_descriptions);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584706_track_types);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0. When a
     * playlist exists, it also stores the player state and the current track.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If there is no refresh item yet, the request is remembered in startProgressWhenReady and
     * carried out later by onCreateOptionsMenu. Otherwise the item's action view becomes the
     * progress layout and the flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches a PlaylistAdapter on first use, or swaps the playlist into the existing one, then
     * scrolls back to the saved row and handles a pending autoplay. An AutoPlayTrack or a pending
     * first-track play starts only if the service is stopped, or paused on a different playlist,
     * so playback already going on this playlist is not restarted. The request is consumed either
     * way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter controller = recyclerView.getAdapter();
        if (controller == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio584706));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)controller;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Carries the service's current track and player state over to a freshly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. When the service's playlist differs from the
        // one shown but is the same playlist as the new one, the service's track index is checked.
        // If that index is -1, or points at a different item than the service's current one, the
        // current item is searched for in the new playlist, first by item and then by uri. A valid
        // result becomes the new playlist's current index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist keeps it untouched: this return
                        // skips the state copy and the setPlaylist call below.
                        return;
                    }
                    int audioServiceTrack = servicePlaylist.getCurrentIndex();
                    if ((audioServiceTrack == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(audioServiceTrack), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            audioServiceTrack = newPlaylist.indexOf(serviceItem);
                            if (audioServiceTrack == -1) {
                                audioServiceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            audioServiceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceTrack)) {
                        newPlaylist.setCurrentIndex(audioServiceTrack);
                    }
                }
                // The player state is copied in every case that reaches this line, so the list
                // shows the service's state on the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
         * playlist, apply the stored modes, sync it with the service, and rebind the list and
         * indicators. They hand it to the service when the service had no playlist or held the old
         * one. LOADED also saves the playlist and redraws the controls, while EXPANDED stops the
         * spinner. NOT_LOADED falls back to expanding, and ERROR stops the spinner for
         * ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one previously shown.
                boolean streamingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPl = Audio584706_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {

                    playlist = newPl;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (streamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean streamingPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPl = Audio584706_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {

                    playlist = newPl;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (streamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE request is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584706.PlaylistManager.action.SAVE", null,
                Audio584706.this, Audio584706_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio584706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        /**
         * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
         * updates the buttons, bar and blink for Preparing, Stopped, Playing and Paused, then
         * redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
         * title, and ERROR shows its message in the title's place.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlayerState constant; a null or unknown value
                    // makes valueOf throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setPositionText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // On stop, a real title is blanked, while the no_track placeholder is
                            // kept.
                            if (statusText != null) {
                                if ((!statusText.equals(getString(R.string.no_track)))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter controller = recyclerView.getAdapter();
                    if (controller != null) {
                        controller.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setPositionText(text);
                    }
                }
                else if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. When the service is stopped and
                    // a real title is showing, incoming text blanks the title instead, matching
                    // the Stopped handling above.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null) {
                                    if ((!statusText.equals(getString(R.string.no_track)))) {
                                        trackTitle = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws the controls, and starts the blink when this
        // playlist is paused. It then reconciles playlists: an empty service gets this one, while
        // a service holding the same playlist lends its own instance to this screen and the
        // adapter. A pending autoplay runs next, and the indicators are redrawn last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter controller = (PlaylistAdapter)recyclerView.getAdapter();
                            if (controller != null) {
                                controller.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

}
