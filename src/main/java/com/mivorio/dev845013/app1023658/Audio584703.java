/*
 * Presents a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands the actual playback to a bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio584703_PlaylistManager service,
 * which reports back through local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for both the list and the player. Player state comes back through AudioServiceReceiver
 * and is reflected in the seek bar, time labels, title and play/pause buttons. Bindings and
 * receivers are created in onStart and released in onStop, and shuffle and repeat modes are kept
 * in shared preferences and applied to both the activity's and the service's playlist. A per-track
 * context menu sets ringtone, notification or alarm sounds after a two-step permission flow,
 * shares, downloads, and opens a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev845013.app1023658;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio584703 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Obtained in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The trackInfo strings hold the text of the track-info dialog (id 2); showTrackInfo fills
     * them, onSaveInstanceState and onCreate carry them across recreation, and
     * updateTrackInfoDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; the context menu sets it before showDialog(3) because
     * onPrepareDialog reads it to start the lookup, and it is saved under "GettingTrackInfo" so a
     * recreated activity still knows it.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; showTrackInfoLater and the cancel paths reset it to null.
     */
    MetadataLoadTask pendingTask;
    /**
     * Compared with stream uris in canQueryStream. volatile, so a write made on another thread is
     * seen here.
     */
    volatile String lastBadStreamUrl;
    /**
     * True while the info dialog should be on screen; OK or cancel clears it,
     * updateTrackInfoDialog does nothing while it is false, and a true value at creation makes the
     * playlist load pass a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks that bindService was called, so onStart does not bind twice and onStop
     * still unbinds when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and then reused, so each new message is set on the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle; compared against the no_track string to decide whether
     * the title may be replaced, and saved as "StatusText" across recreation.
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view: read in onSaveInstanceState, restored in
     * onCreate, reset to 0 when new info is shown, and reapplied by a post in
     * updateTrackInfoDialog.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * toolbar share action; all start true and nothing in this class assigns them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheBinder;
    /**
     * pendingRequestCode and pendingTrackIndex remember, across permission prompts, which sound
     * type (1 ringtone, 2 notification, 3 alarm) and which track a request is for; -1 means
     * nothing pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both tints start as the same ARGB value with alpha 0xDF and are replaced by
     * applyThemeColors; activeTint colours the main controls and enabled indicators, inactiveTint
     * the shuffle and repeat indicators when off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * -1 until onCreate resolves it through AppColors; the label it names is the fallback share
     * text when no track text can be built.
     */
    int appLabelResId = -1;
    /**
     * Set by onCreateOptionsMenu only when needRefresh is true; while it is null showRefreshAction
     * cannot attach the spinner and sets progressPending instead.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * consumed once, by refreshAdapter or onServiceConnected, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private boolean progressPending;
    /**
     * True when the track resource arrays say the playlist needs expanding by the manager service;
     * it decides whether the playlist is loaded through that service, saved in onStop and
     * refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once a playlist and the service are both present; onCreate
     * sets it false and the start paths reset it after use.
     */
    private boolean startPending;
    private int initialRotation = -1;
    private boolean configChanging;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private static boolean debugEnabled = true;

    /**
     * Builds "title (album, artist, year) uri", keeping only the non-empty parts, and wraps it in
     * listening_to; e.g. title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". A null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String details = title;

                // Parentheses appear only when at least one of album, artist or year is non-empty,
                // so a title-only item yields just the title.
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }

                // The uri is appended only when the item reports a shareable uri; details always
                // holds the non-empty title at this point, so a space separates the two.
                if (item.hasShareableUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
                result = details;
            } else {
                // With no title the bare uri becomes the result, without the shareable check; a
                // null or empty uri leaves result empty.
                String source = item.uri;

                if (source != null && source.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Formatted through listening_to, so callers never receive the bare details; "" when empty.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request first so onRequestPermissionsResult knows the track, then either acts at
     * once when storage permission is already granted, or asks for it, showing a rationale dialog
     * when the platform says one is due. Codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void checkPermissionThenSetAudio(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // The rationale path: OK forwards the stored code to the system request, while the
            // negative button, any other button and cancelling all clear the pending pair so no
            // stale track index survives.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the permission request code, so
                                        // the result arrives in onRequestPermissionsResult with
                                        // the same code; the pending values stay set until then.
                                        ActivityCompat.requestPermissions(
                                                Audio584703.this, new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already has permission
            switch (requestCode) {
                // With permission already held the sound is set immediately; any code other than
                // 1, 2 or 3 does nothing, and the pending pair is cleared either way.
                case 1:
                    setRingtoneOfType(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Acts only when the first grant result is PERMISSION_GRANTED; a denial or an empty result
     * array (an interrupted request) sets nothing, and the pending pair is cleared in every case,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code selects the sound type, and the track index comes from
        // pendingTrackIndex, which was stored before the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file; callers pass
     * 86400000 (one day in milliseconds) or 0 as the max-age extra. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.LOAD", null, this,
                Audio584703_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                "Audio584703_playlist.json");
        loadIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Only fills the trackInfo fields; showing the dialog is left to the caller. Artist, album and
     * year are always cleared, so those dialog sections stay hidden, and the description comes
     * from the item.
     */
    private void showTrackInfo(AudioItem audioItem, DialogResult dialogResult) {
        String newLine = System.getProperty("line.separator");

        // A null result or the value returned by DialogResult.empty() takes the else branch and
        // leaves the stream section blank.
        if (dialogResult != null && dialogResult != DialogResult.empty()) {
            /* Shoutcast */
            if (dialogResult.getSongTitle().length() > 0) {
                // A non-empty song title from the stream is placed under the item title after two
                // line separators.
                trackInfoTitle = audioItem.title + newLine + newLine + dialogResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // status 0 selects the offline text, any other value the online text; listener counts
            // and bitrate follow, one per line.
            String result = getString(dialogResult.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online) + newLine;

            result += getString(R.string.metadata_current_listeners, dialogResult.currentListeners,
                    dialogResult.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, dialogResult.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, dialogResult.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, dialogResult.bitrate);
            trackInfoShoutcast = result;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending task and item at once, then on the UI thread removes the progress dialog
     * (3), fills the fields, resets the scroll, marks the dialog as showing and shows dialog 2.
     * handlePendingItemForInfo calls it directly when a stream is not read.
     */
    void showTrackInfoLater(final AudioItem audioItem, final DialogResult dialogResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(audioItem, dialogResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canQueryStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at the path
     * getCachePath returns.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Background pass that brings every playlist item's cache record in line with the files on
     * disk and with the player's state, returning Boolean true when any record changed so
     * onPostExecute redraws the list. It reads everything through activity, which must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio584703 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Both a playlist and a bound cache service are needed for any record to be changed.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkUtils.canUseCache();
                boolean downloadingAvailable = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is used only when it plays this list; otherwise
                    // AudioItem.empty() is compared, and isCurrentItem only counts together with
                    // isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;
                            boolean isCurrentItem = listItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

                                // A record marked cached is reset to not downloaded when the cache
                                // cannot be used or its file is gone; e.g. cached true with
                                // canUseCache false leads to setItemDownloaded(source, false).
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(source, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state but not flagged cached is
                                    // either promoted to downloaded when its file is present or
                                    // reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(source, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(source,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; PLAYING or
                                // STREAMING records belonging to anything other than the service's
                                // current item become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadingAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(source,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the player: playing and streaming
                            // gives STREAMING, playing gives PLAYING, paused gives PAUSED.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any other player state leaves the record untouched and skips
                                    // setting result.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(source, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // No audio service. Playlist may or may not be current
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String source = listItem.uri;

                            if (activity.audioCacheService.isAvailable(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);

                                // The continue statements skip result = true when a record already
                                // matches the disk, so an unchanged list is not redrawn.
                                if (cacheItem.cached) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler view exists.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button constant it receives; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible; playing counts only while the service
     * plays this activity's playlist, so another list's playback still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect the service is fetched through the binder's reference, which the later null
     * checks allow to be null. It then refreshes the controls, resumes blinking if this list is
     * paused, reconciles the playlists, and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with its error count reset and auto-resume
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same list the service's object is adopted, so the activity, adapter
                    // and service all refer to one playlist carrying the service's current index;
                    // a different list in the service is left alone.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    // Copy playlist to adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over startPending, and both are consumed once;
                // unlike refreshAdapter this path starts the track without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connect the cache service switches to "audio_cache.dat" as its current file and
            // schedules a merge of this activity's own cache file.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio584703_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and pendingCacheBinder; audioCacheService itself is kept.
            cacheBound = false;
            pendingCacheBinder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused position
     * flashes; blinkVisible holds the state to apply next, and stopBlinking leaves the label
     * visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ((currentTimeView != null)) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms through seekBar.postDelayed
     * only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 is passed to setProgress, which clamps it into the
                        // bar's range, and the label shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Puts the bar and the current-time label back to zero, finding the seek bar first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) as "listIndex" into the
     * activity-private preferences, plus the player state name and current track when a playlist
     * exists; refreshAdapter reads listIndex back to restore scrolling.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The gate for most playback UI: false without a service or playlist, or when the service
     * holds a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A named preferences file, separate from getPreferences used for scroll state; it holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins, defaulting to OFF when the key is missing; valueOf throws
     * IllegalArgumentException for an unrecognised stored name. The playlist and service fallbacks
     * run only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for playback order under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        Playlist.PlaybackOrder playbackOrder = null;

        if (preferences != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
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
     * Creates the PlaylistAdapter on first use, with this activity as context, selection listener
     * and context-menu listener, or hands the current playlist to the existing one, then scrolls
     * to the saved listIndex. Auto-play is consumed only when the service is bound; otherwise
     * autoPlayTrack waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio584703));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) oldAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            boolean sameList = false;

            // E.g. autoPlayTrack 3 with the service paused on this same list does not restart
            // playback, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                /* Start the service playing the track if it's not playing. If
                the track is already playing we leave it playing even if
                it's a restart.
                 */
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPending = false;
            } else if (startPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * When the options menu is not built yet, progressPending records the request and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a spinner requested before the menu existed is dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Hands the manager an unexpanded playlist description (path, stored order and repeat, owner
     * class) through the static setCurrentPlaylist before starting the service, together with the
     * resource-array ids for files, titles, descriptions and types and a request to save
     * afterwards. The spinner started here is hidden when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio584703_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Audio584703/playlist_1023658_845013_584703";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio584703_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584703_track_files);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584703_track_titles);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584703_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584703_track_types);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                "Audio584703_playlist.json");
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Uses the same static handoff: the current playlist is set on the manager before the SAVE
     * intent starts, and the JSON file name matches the one used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.action.SAVE", null,
                this, Audio584703_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME",
                "Audio584703_playlist.json");
        Audio584703_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // A parent activity is reachable only under the material theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies the order to this playlist first, reshuffling it for SHUFFLE, then to the service's
     * playlist, whose second shuffle is skipped when hasSameOrder reports that the two already
     * match. The mode is then persisted and a toast shown only for a non-empty message, so menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; every other mode resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then this playlist, the indicator and the stored REPEAT_MODE; a
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = audioService;

        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just before it, so ALL_TRACKS ends up
                    // tinted with activeTint.
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A newTint of -1 means derive the active tint from the toolbar theme's text colour, leaving
     * activeTint unchanged if the theme attribute is absent; the inactive tint is derived from the
     * active one, or equals it without a toolbar theme. onCreate passes -1, onToolbarSwatchReady
     * passes the title tint.
     */
    private void applyThemeColors(int newTint) {
        if (newTint == -1) {
            int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                newTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                activeTint = newTint;
            }
        } else {
            activeTint = newTint;
        }
        inactiveTint = activeTint;
        int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attr), activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has voice telephony; each
     * failure shows a toast and stops. The actual work goes to SetRingtoneService with the item,
     * folder and type. E.g. a notification sound on a device without a phone radio passes, since
     * only TYPE_RINGTONE needs telephony.
     */
    private void setRingtoneOfType(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    // Good index
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can only be set on a device with a phone radio.
                    if (hasVoiceTelephony() || type != android.media.RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes newPlaylist into the service while keeping the service's current track. The
     * PlaylistManagerReceiver callers assign playlist = newPlaylist first, so the isEqualTo check
     * compares the service's list with the new one. When that fails and the service's list is not
     * isSameAs the new one either, the service is left untouched.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkState();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match based on current track
                    int oldServiceTrack = audioServicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its current item, the item is
                    // searched in the new list, first as an item and then by uri; e.g. index 2
                    // holding a different item, found at 5, makes 5 the new current index.
                    if (oldServiceTrack == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(oldServiceTrack),
                            audioService.getCurrentItem())) {
                        AudioItem oldServiceItem = audioService.getCurrentItem();
                        if (oldServiceItem != null) {
                            oldServiceTrack = newPlaylist.indexOf(oldServiceItem);
                            if (oldServiceTrack == -1) {
                                oldServiceTrack = newPlaylist.indexOfUri(oldServiceItem.uri);
                            }
                        } else {
                            oldServiceTrack = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(oldServiceTrack)) {
                        newPlaylist.setCurrentIndex(oldServiceTrack);
                    }
                }
                // The player state is copied only when the service already had a list; a service
                // with no list simply receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the saved status stays
     * accurate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves this playlist's selection first so the list highlights the track, then, only with a
     * service and an item from the adapter, copies the playlist into the service and starts the
     * play action at that index. Without a service only the selection moves. recyclerView must
     * already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            /* Update selected item on screen */
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Copy activity playlist to service then set play position
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing titleView makes updatePlayerUi treat the title as missing and take the new
            // now-playing text.
            titleView = null;
            // The intent is reused for binding when not yet bound, so the connection callback
            // later refreshes the UI; otherwise the refresh happens at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Update duration
                    seekBar.setMax(audioService.getDuration());
                    // Update title
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update time position
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    /* Update total time */
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00"; e.g. 185000 is formatted by TimeFormatter.
                    String timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    /* Resume ticking if playing */
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only a drag by the user seeks, and only on this playlist; the time label still
                // follows the drag otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sBar,
                                                  int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service playing this list the whole panel falls back to the no-track
                // state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this playlist to the service and starts at its current index, or 0 without a
     * playlist; pause and stop forward to the service. Previous and next drive the service only
     * while it plays this list, otherwise they just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", this.playlist != null
                            ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Move the selection only
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Move the selection only
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored value, not from
                // the playlist's field.
                Playlist.PlaybackOrder mode = loadShuffleMode();

                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode){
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
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track position, which
     * onContextItemSelected decodes; the info entry needs a non-null item and the ringtone entry
     * needs voice telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasVoiceTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The item id is the track position and the group id the action. Sound entries (1 to 3) first
     * need write-settings access through the settings screen, then storage permission. Each
     * handled group returns true even when its flag or data makes it do nothing, and -1 or unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAudio(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAudio(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetAudio(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // With no track text available, the share text names the app label
                                // instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppColors.getLabel(this, appLabelResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // pendingItem is set before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-then-play: builds a PLAY intent for AudioService carrying the index,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // playlist file, and wraps it in a PendingIntent handed to the cache download.
                // Fresh IdGenerator request codes keep separate requests from matching an existing
                // PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlistForDownloadAndPlay = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                            if (playlistForDownloadAndPlay != null) {
                                playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID",
                                        playlistForDownloadAndPlay.id);
                            }
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio584703_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio584703_PlaylistManager.createLoadIntent(this,
                                    "Audio584703_playlist.json");
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service starts the download directly with auto-play;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Plain download without auto-play, through the bound cache service or a DOWNLOAD
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (16, 17) act only when the track is the service's current track
                // in this same playlist; for any other track they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Restart from the beginning: the current track is sought to 0, and the saved
                // progress of the item is reset to 0 when the cache service is bound; e.g. a
                // non-current track with a bound cache service only has its progress reset, after
                // which the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                        boolean audioServiceUpdated = false;

                        if (sameTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(position), 0);
                            }
                            audioServiceUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(position), 0);
                            audioServiceUpdated = true;
                        }
                        if (audioServiceUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteFileIntent = new Intent(
                                        "com.mivorio.dev845013.app1023658.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteFileIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteFileIntent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keys written here must match the ones onCreate reads, since restoring happens there and not
     * in onRestoreInstanceState. The scroll offset is read live from the dialog's scroll view and
     * stored only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Wires the controls and list, restores saved state, reads the auto-play index, and then
     * chooses the playlist source: if the manager is already loading it only sets flags and may
     * show the spinner, an expandable playlist is requested from the manager, and otherwise the
     * playlist is built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584703_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Many later paths call recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppColors.getLabelResId(this);
        }

        boolean hasTrackInfo = false;
        boolean hasSavedInstanceState = false;

        if (savedInstanceState != null) {
            hasSavedInstanceState = true;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info item, like a showing dialog, makes the load request use a max age of
            // 0 instead of 86400000.
            hasTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;

        if (Audio584703_PlaylistManager.isLoading(this)) {
            // After recreation the expandable and refresh flags come from saved state, so they are
            // recomputed only on a fresh start.
            if (!hasSavedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio584703_track_types, R.array.Audio584703_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio584703_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584703_track_types,
                    R.array.Audio584703_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAge = 86400000L;
                startPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0L : maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.path = "Audio584703/playlist_1023658_845013_584703";
                Playlist.Builder loadedBuilder = builder.addTracks(this, R.array.Audio584703_track_files,
                        R.array.Audio584703_track_titles,
                        R.array.Audio584703_track_descriptions,
                        R.array.Audio584703_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.playbackOrder = loadShuffleMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                loadedBuilder.ownerClass = getClass().getName();
                playlist = loadedBuilder.build();
                // A directly built playlist needs no broadcast, so the adapter is filled at once.
                refreshAdapter();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 lets applyThemeColors derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause; configChanging is set only by
        // onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task and drops the item and service references before the
        // base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio584703_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds to AudioService with the START action unless already bound or a bind is pending,
        // and registers each of the three receivers only when its field is null, so repeated
        // starts do not register twice.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                    "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Shows whatever is known now; onServiceConnected refreshes the controls again once the
        // binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again when the service connects on the next start.
        stopBlinking();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio584703_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only a bind was requested is valid because bindService already
        // registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver field is nulled after unregistering so the next onStart registers a fresh
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updatePlayerUi finds them again, and the
        // refresh spinner and its pending flag are cleared.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when share is enabled, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only for playlists needing refresh; it is recorded so a
        // spinner requested earlier through progressPending can be attached now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled commands return true; the rest, including both shuffle entries, which leave handled
     * false, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int command = item.getItemId();
        Playlist.RepeatMode mode;

        switch (command) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text when it is prepared, skipping the
                // no_track text and appending the current item's shareable uri; otherwise builds
                // the text from this playlist's current item. E.g. "Song - Band" and a shareable
                // uri give listening_to("Song - Band") followed by a space and the uri.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                // Falls back to the app label when neither source gave text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppColors.getLabel(this, appLabelResId));
                }

                Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
                nowPlayingIntent.setType("text/plain");
                nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(nowPlayingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the radio entries matching the stored shuffle and repeat modes are
     * checked; any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;

                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dialog 2 wraps trackInfoView, which is kept in a field so updateTrackInfoDialog and
     * onSaveInstanceState can reach its children; both OK and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) create it again;
                            // this happens only when a task was running.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Showing dialog 3 is what starts the metadata lookup, so every showDialog(3) begins a new
     * task for pendingItem; showing dialog 2 fills its views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                updateTrackInfoDialog();
                break;
            case 3:
                handlePendingItemForInfo();
                break;
        }
    }

    /**
     * Live streams are read by RadioMetadataTask unless their uri equals lastBadStreamUrl, which
     * shows an empty result at once; assets go through AssetMetadataTask on a file descriptor;
     * other items through CacheCheckTask with the uri. The listener and callback objects are built
     * with this activity and the item and deliver the result.
     */
    private void handlePendingItemForInfo() {
        final AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                /* The stream has to be read to find ShoutCast metadata */
                if (canQueryStream(audioItem.uri)) {
                    // A stream whose uri equals lastBadStreamUrl is not read again and goes straight to
                    // an empty result.
                    pendingItem = audioItem;
                    RadioMetadataTask radioMetadataTask = new RadioMetadataTask(
                            new Audio584703_TrackInfoListener(this, audioItem));
                    pendingTask = radioMetadataTask;
                    radioMetadataTask.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfoLater(audioItem, DialogResult.empty());
                }
            } else {
                pendingItem = audioItem;
                ResultCallback callback = new Audio584703_TrackInfoResultCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    pendingTask = assetTask;
                    try {
                        String assetName = audioItem.uri;
                        // E.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder uses the uri as is.
                        String assetDir = playlist != null ? playlist.folder : null;

                        if (assetDir != null && !"".equals(assetDir)) {
                            assetName = assetDir + "/" + assetName;
                        }
                        // openFd throws an IOException for a missing asset and for one stored
                        // compressed in the package.
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ioe) {
                        // On failure the pending task and item are cleared and a fallback task is
                        // posted to the UI thread.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio584703_TrackInfoFallbackTask(this, audioItem));
                        }
                    }
                } else {
                    CacheCheckTask cacheCheckTask = new CacheCheckTask(callback);
                    pendingTask = cacheCheckTask;
                    cacheCheckTask.execute(new String[]{audioItem.uri});
                }
            }
        } else {
            // Item can be null if pressed key too long or double clicked
            if (handler != null) {
                handler.post(new Audio584703_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Each section (heading, separator, text) is shown only when its string is non-empty and
     * otherwise all three are GONE; an empty title shows track_has_no_title. Nothing happens
     * unless the dialog is marked as showing and its view exists.
     */
    private void updateTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                titleView.setText(titleText);
            }
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistSep = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                // Show this section
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistSep != null) {
                    artistSep.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide this section
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistSep != null) {
                    artistSep.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumSep = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                // Show this section
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumSep != null) {
                    albumSep.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide this section
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumSep != null) {
                    albumSep.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearSep = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                // Show this section
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearSep != null) {
                    yearSep.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide this section
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearSep != null) {
                    yearSep.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                // Show shoutcast section
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastSep != null) {
                    shoutcastSep.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide shoutcast section
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastSep != null) {
                    shoutcastSep.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descHeader = trackInfoView.findViewById(R.id.description_heading);
            View descSep = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                // Show this section
                if (descHeader != null) {
                    descHeader.setVisibility(View.VISIBLE);
                }
                if (descSep != null) {
                    descSep.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll offset is restored through a post so it applies after the text
                    // has been laid out, and only when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                // Hide this section
                if (descHeader != null) {
                    descHeader.setVisibility(View.GONE);
                }
                if (descSep != null) {
                    descSep.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadStreamUrl. A null uri never counts as changed.
     */
    private boolean canQueryStream(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Only PHONE_TYPE_NONE counts as lacking voice telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTint) {
        // A swatch of -1 keeps the controls' background; the title tint is applied either way, and
        // -1 there means the theme-derived tint.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stores the request, then asks through a confirm dialog; OK opens the system write-settings
     * screen for this package with request code 50, while the negative button or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is read by checking canWriteSettings again rather than from resultCode; when
        // allowed and both pending values are set, the flow moves on to the storage permission
        // step, otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetAudio(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
                String serviceStateString = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");

                intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                AudioService.PlayerState serviceState = AudioService.PlayerState.valueOf(serviceStateString);

                switch (serviceState) {
                    // Preparing shows the pause button and resets the time; Stopped resets
                    // progress and blanks the title unless it already shows no_track; Playing
                    // refreshes the whole panel; Paused shows the play button and blinks the time.
                    // The list is redrawn after any state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio584703.this.seekBar != null) {
                    // Update the seek bar
                    int position = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);
                    Audio584703.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and the title is not
                // already no_track, the incoming text is blanked instead, e.g. "Song" after a stop
                // becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)) {
                /* Unused */
            } else if ("com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored repeat and shuffle modes,
     * push it to the service and refresh the list and indicators; LOADED also saves it back and
     * refreshes the player, EXPANDED hides the spinner. NOT_LOADED starts an expansion, so a
     * missing saved list gets rebuilt.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceTakesNewList = false;
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Must be computed before playlist is replaced, because isSameAs compares the
                // service's list with the old one; the service takes the new list only when it had
                // none or was playing the old one.
                serviceTakesNewList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder shuffleMode = loadShuffleMode();

                newPlaylist = Audio584703_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save updated playlist to manager
                    savePlaylist();
                    if (serviceTakesNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                serviceTakesNewList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder shuffleMode = loadShuffleMode();
                newPlaylist = Audio584703_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (serviceTakesNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                /* Nothing to do */
            } else if ("com.mivorio.dev845013.app1023658.Audio584703.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; ERROR_EXPANDING hides the spinner
                    // and falls through to the shared break, while loading and saving errors leave
                    // the screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
