/*
 * Shows one fixed list of audio tracks, plays them through a bound AudioService, and offers
 * per-track actions: track info, share, cache control, and setting a track as ringtone,
 * notification or alarm sound. onCreate either builds the Playlist straight from four resource
 * arrays or asks Audio584702_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a current playlist, which it merges into the
 * service and shows in the RecyclerView. Playback state flows back through AudioServiceReceiver
 * and the playerConnection callbacks, which drive the seek bar, time labels, title text and
 * play/pause buttons. The binding and the three receivers are created in onStart and released in
 * onStop, so the activity only reacts to the service while it is started. Repeat and shuffle
 * choices live in a named SharedPreferences file, while list scroll position and player state go
 * to the activity's own private preferences.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the transport and mode buttons, and PlaylistAdapter
 * reports row taps and context-menu creation back through the two listener interfaces.
 */
public class Audio584702 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static and shared by every instance; only isParentReachable consults it, to test for the
     * "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean sEnabled = true;

    /**
     * -1 means the label resource has not been looked up yet; onCreate resolves it once, and both
     * share paths use it for the fallback "listening to" text when a track yields no text of its
     * own.
     */
    int appLabelResId = -1;
    /**
     * Last swatch colour received in onToolbarSwatchReady, used as the background of the inflated
     * music controls.
     */
    private int toolbarColor;
    /**
     * The two pending fields remember which sound kind (1 ringtone, 2 notification, 3 alarm) and
     * which track were asked for while a permission dialog or the system settings screen is open;
     * -1 in either means nothing is pending, and every path sets or clears them together.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService,
            // the service setAsSound starts.
            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Stores the request first so that the dialog callbacks and onRequestPermissionsResult can
     * find it later. Then it takes one of three paths: storage permission already granted, act at
     * once; the system wants a rationale, show a confirm dialog first; otherwise ask for the
     * permission directly. The sound kind doubles as the permission request code, which is why
     * PERMISSIONS_REQUEST_RINGTONE, _NOTIFICATION and _ALARM are 1, 2 and 3.
     */
    private void requestSoundWithPermission(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        // Writing a track out as a system sound needs WRITE_EXTERNAL_STORAGE, so every sound
        // action passes through this check.
        if (ContextCompat.checkSelfPermission(Audio584702.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before without choosing not to be asked again; the
            // explanation dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio584702.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType, which was set to
                                // type at the top of this method, so the result still arrives
                                // under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio584702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any button other than OK, drops the pending request
                                // so a later permission result cannot act on a stale track.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or a touch outside clears the request in
                        // the same way as Cancel.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Nothing more happens here; the work continues in the dialog callback and then in
                // onRequestPermissionsResult.
                return;
            } else {
                // Request code equals type, so onRequestPermissionsResult can tell the three kinds
                // apart.
                ActivityCompat.requestPermissions(Audio584702.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
            switch (type) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    // The alarm request uses code 3 but setAsSound and getSoundTypeName expect
                    // destination 4; e.g. an alarm request for track 5 ends in setAsSound(5, 4),
                    // which names the alarm_sound string in any toast.
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // No asynchronous callback follows this direct path, so the pending request is cleared
            // here.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the caller's
     * maximum age through; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent startIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.LOAD", null, Audio584702.this, Audio584702_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584702_playlist.json");
        startIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        // startService returns immediately; no playlist is available until the broadcast arrives.
        startService(startIntent);
    }

    /**
     * Handles the manager's five broadcasts: loaded, not loaded, expanded, saved and error. Only
     * the loaded and expanded cases replace the activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist = null;
            boolean playlistIsCurrent = false;

            String action = intent.getAction();
            if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below: true when the service
                // holds no playlist or holds one matching the old list, meaning the service should
                // follow the new one.
                playlistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat and shuffle are read from preferences and forced onto the loaded list, so
                // the user's latest choices win over whatever the file stored.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleState = getSavedShuffleMode();
                // The manager hands the playlist over through a static getter rather than an
                // intent extra.
                loadedPlaylist = Audio584702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleState;
                    // Merging before refreshList lets the service's current track index be copied
                    // into the new list, so the list shows the right highlighted row.
                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the merged playlist, with the forced repeat and shuffle settings,
                    // back through the manager.
                    savePlaylist();

                    if (playlistIsCurrent) {
                        // When the old list was the one in the service, the fresh instance
                        // replaces it there and the error counter restarts.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Redraws seek bar, times and buttons against the new playlist, which may now
                    // match the service's list.
                    refreshPlaybackUi();

                    // Blink the current time while playback is paused
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading produced no playlist, so expandPlaylist builds one from the resource
                // arrays; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding, and without a
                // playback UI refresh.
                playlistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleState = getSavedShuffleMode();
                loadedPlaylist = Audio584702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleState;
                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist arrived, since expansion is
                // the step that started it.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to refresh after saving
            } else if ("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name; Enum.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusText = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure stops the spinner, because only
                            // expandPlaylist starts it.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist, so playback started from another playlist never moves these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);

                switch (playerState) {
                    // Preparing: show the service's now-playing text, show the pause button, end
                    // any blinking and reset progress to 0:00 ready for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped leaves the "no track" placeholder in place but blanks any other
                    // title text.
                    case Stopped:
                        // Reset the progress bar and show the play button
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing: refreshPlaybackUi reads duration and position and restarts the
                        // one-second progress ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused: the play button returns and the current time starts blinking
                        // until playback resumes or stops.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show each track's playing state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the "no track" string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, a non-empty text is replaced by "" when the title already
                    // shows something other than "no track", matching the Stopped case above.
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title row; a broadcast without a message leaves the
                // title unchanged.
                String reason = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitleText(reason);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. With a title it gives "title (album, artist, year)",
     * leaving out empty parts and the parentheses when all three are empty, then a space and the
     * uri when the item has a shareable uri. Example: title "Song", album "", artist "Band", year
     * "1999" gives "Song (Band, 1999)". Without a title only the uri is used. The result is
     * wrapped in the listening_to string, or "" when nothing was found.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                // With no title the uri alone is used; the album, artist and year details and the
                // shareable-uri suffix are only added in the titled branch.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised group appears only when at least one of album, artist or year
                // is non-empty; e.g. year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // A shareable uri is appended after a single space, so the shared text carries a
                // usable link.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        // Returning "" rather than a wrapped empty string lets callers detect the empty case and
        // substitute the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Hands newList to the service while keeping the service's notion of the current track. A null
     * service or null list does nothing. If the service holds a different playlist, the method
     * returns and the service keeps what it is playing.
     */
    private void mergePlaylist(Playlist newList) {
        // Carefully fold in the new playlist without messing up the current state
        if (audioService != null && newList != null) {
            // When the service has no playlist yet, newList is handed over unchanged at the end.
            Playlist origPlaylist = audioService.getPlaylist();
            if (origPlaylist != null) {
                Playlist.checkState();
                // Compares the service's list with the activity's playlist field, not with
                // newList; when they are equal the index carry-over is skipped and only the player
                // state is copied.
                if (!origPlaylist.isEqualTo(playlist)) {
                    // A different playlist is playing in the service, so nothing is replaced.
                    if (!origPlaylist.isSameAs(newList)) {
                        return;
                    }
                    int currentTrack = origPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the index is searched for in newList.
                    if (currentTrack == -1 || !AudioItem.areSame(origPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks the playing item up by identity first and by uri second, so a
                            // track whose metadata changed but whose address did not is still
                            // found.
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's own current index as it was.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied so the adapter can draw the playing or paused row
                // from newList.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // A fresh playlist in the service starts with a zero error count.
            audioService.errorCount = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist uri with the
     * files on disk and with what the player is doing, returning a Boolean that says whether any
     * record changed. onPostExecute redraws the list only when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute read every activity field through this reference, so it
         * has to be assigned before execute.
         */
        Audio584702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            int count = 0;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Both network conditions are read once and applied to the whole pass.
                boolean allowCaching = NetworkUtils.canUseCache();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The current item matters only when the activity's list is the service's
                    // list; otherwise AudioItem.empty() is what each item is compared against.
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // Checking isCancelled on each iteration lets onStop's cancel end the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String url = plItem.uri;
                            boolean isCurrentItem = plItem.isSameAs(currentItem);

                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Records marked cached are cleared when caching is not allowed or
                                // the hashed file is gone.
                                if (cacheItem.cached) {
                                    if (!allowCaching || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item is not saved but in the cache
                                    if (allowCaching && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state read here comes from the same cacheItem fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                                        activity.cacheService.download(plItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's state.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the record is left alone and the
                                    // updated flag is not set for it.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cache-versus-disk reconciliation runs; no
                    // downloads start and no playback marks change.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String url = plItem.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!allowCaching || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item is not saved but in the cache ...
                                    if (allowCaching && activity.isCachedFile(cacheItem.fileName)) {
                                        // We can still let it stay in the cache
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        // It's no longer in the cache
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed Boolean because the raw AsyncTask passes results as Object.
            return new Boolean(updated);

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            // Skipped after cancellation, and only notifies the adapter when something changed.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Marks index as current in the activity's list, hands the list to the service and sends the
     * service's play action with TRACK_INDEX. If the service is not bound yet it is bound with the
     * same intent, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is played when there is no adapter, no item at that position or no service
        // reference.
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Auto-resume is switched off before an explicit play.
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio584702.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Make sure to check audioservice and seekbar views on resume
            titleView = null;

            if (!serviceBound) {
                // serviceStarting stops onStart from issuing a second bind while this one is
                // pending.
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a setAsSound destination code to its display name: 1 ringtone, 2 notification sound, 4
     * alarm sound. These are destination codes, not request codes, so 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUPID_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && hasTelephony()) {
            menu.add(GROUPID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
            menu.add(GROUPID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            menu.add(GROUPID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
            menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Sending these items to other apps
    private static final int GROUPID_SET_RINGTONE = 1;
    private static final int GROUPID_SET_NOTIFICATION = 2;
    private static final int GROUPID_SET_ALARM = 3;
    private static final int GROUPID_SHARE = 4;

    // Displaying info
    private static final int GROUPID_INFO = 6;

    // Cache actions for playable items
    private static final int GROUPID_CACHE_TRY_DOWNLOAD = 11;
    private static final int GROUPID_CACHE_DOWNLOAD = 12;
    private static final int GROUPID_CACHE_STOP_PLAYING = 13;

    // Controlling playback
    private static final int GROUPID_START = 14;
    private static final int GROUPID_RESTART = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_REWIND = 18;

    /**
     * Like the other group ids, it is matched in onContextItemSelected, where the group picks the
     * action and the item id gives the track position.
     */
    private static final int GROUPID_CACHE_REMOVE = 19;

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the "material" theme.
        return themeChecker.isTheme(Audio584702.this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids used later: the music_controls stub, the recycler, the
        // contentAdLayout container and the control buttons and labels.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the refresh menu item exists, its action view becomes a progress layout; if not,
     * refreshAnimating records that onCreateOptionsMenu should start it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the progress view and the pending flag together, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshItem;
    /**
     * True means the spinner is wanted but could not be shown yet; saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item is kept in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;

    /**
     * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
     * playlist's player state and current index. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", position);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences p = getAppPreferences();
        if (p != null) {
            // OFF when the key is absent; an unrecognised stored name makes valueOf throw
            // IllegalArgumentException rather than reach the fallback below.
            String repeatModeString = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // Fallback order is the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Publishes a playlist skeleton with path, modes and owner through the manager's static
     * setter, then sends EXPAND with the four resource array ids. The manager expands, saves to
     * the same JSON file and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584702_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio584702/playlist_1023658_845013_584702";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        // Set before startService so the manager finds this skeleton when it handles the intent.
        Audio584702_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584702_track_files);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584702_track_titles);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584702_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584702_track_types);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584702_playlist.json");
        // Saving after expansion writes the same file that loadPlaylist reads, so the next start
        // can load instead of expand.
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, then consumes any pending auto-play request. Auto-play waits for a service
     * reference; onServiceConnected handles the case where none is held yet.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and as both adapter listeners.
            recyclerView.setAdapter(new PlaylistAdapter(Audio584702.this, Audio584702.this, Audio584702.this, playlist, R.layout.audio_list_row_audio584702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            // listIndex is the row saved by saveListState; 0 when nothing was saved.
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent. It plays only when the service is
            // stopped, or paused on a different playlist, so playback already running is not
            // interrupted; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (needsRefresh) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                        // needsRefresh starts track 0 under the same stopped-or-paused-elsewhere
                        // condition.
                        playTrack(0);
                    }
                } else {
                    // No auto-play request and no refresh needed, so needsRefresh is left as it
                    // is.
                    return;
                }
            }
            needsRefresh = false;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null) {
            return;
        }

        // No service or a different playlist playing: show the idle state with disabled seek bar,
        // 0:00 times and "no track".
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are only read once the service reports a prepared player;
        // otherwise progress stays at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is overwritten only when no view is cached, nothing is shown, or the "no
            // track" placeholder is shown, so an error message from the receiver survives.
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String positionString;
            // -1 means the position is unknown, shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                positionString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                positionString = "0:00";
            }
            setCurrentTimeText(positionString);

            position = audioService.getDuration();
            String durationString;
            if (position != -1) {
                durationString = TimeFormatter.format(position);
            } else {
                durationString = "0:00";
            }
            setTotalTimeText(durationString);

            if (audioService.isPlaying()) {
                // Starts the one-second progressUpdater loop, which reposts itself while the
                // service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only while this playlist is the one playing; programmatic
        // setProgress calls arrive with fromUser false.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A final button update from the service's actual playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Resets progress to 0 and the time label to 0:00, finding the seek bar first if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Forces the time label visible, because the blinker may have stopped it mid-cycle while
     * INVISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); // Make sure current time is visible if it has been blinked off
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
     * statusText is recorded even when the view is missing; other code compares it with the "no
     * track" string to decide whether a title may be overwritten.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    /**
     * Returns the saved shuffle mode for the activity
     *
     * @return The saved shuffle mode
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        SharedPreferences p = getAppPreferences();
        if (p != null) {
            // Key PLAYLIST_MODE, default SEQUENTIAL; an unknown stored name makes valueOf throw.
            // Fallback order matches getSavedRepeatMode.
            String shuffleModeString = p.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(shuffleModeString);
        }

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    playbackOrder = audioService.getPlaybackOrder();
                } else {
                    playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }

        return playbackOrder;
    }

    /**
     * Updates the shuffle indicator for the given playback order
     * @param mode
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        // SHUFFLE keeps the current drawable and only tints it with themeColor; other modes reset
        // the shuffle drawable and tint it with inactiveColor. Both colours come from
        // applyColorTheme.
        int colorFilterColor = -1;
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        Drawable d;
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(d);
                    colorFilterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilterColor = themeColor;
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(d);
                    colorFilterColor = inactiveColor;
                    break;
            }
            // SRC_IN replaces the icon's colour while keeping its shape from the alpha channel.
            imageView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies and saves the given playback order
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String statusText) {
        // Sets the order on the activity's list, then on the service's list, updates the icon,
        // saves the choice and shows an optional toast.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from the already
                    // shuffled activity list, so a shared list is not shuffled twice.
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the next shuffle click reads the new value
                // through getSavedShuffleMode.
                e.commit();
            }
        }

        // This parameter shadows the statusText field; menu paths pass null so no toast appears.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode
     * @param mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat icon in inactiveColor; ONE_TRACK uses the
        // repeat-one icon and ALL_TRACKS the plain icon, both in themeColor.
        Drawable d;
        int colorFilterColor = -1;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    colorFilterColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    colorFilterColor = themeColor;
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.getColor(Audio584702.this, R.attr.colorPrimary));
                    colorFilterColor = themeColor;
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    colorFilterColor = inactiveColor;
                    break;
            }
            // This tint, with SRC_IN, is the one that remains on the indicator.
            imageView.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first and then to the activity's playlist, updates the icon,
     * saves REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; the cancel listener covers
     * back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio584702.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused, so a new status message replaces the one still on screen.
     */
    private Toast toast = null;
    /**
     * Kept until applyColorTheme resolves real colours from the theme or the toolbar swatch.
     */
    private int themeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Displays the given status text in a Toast.
     *
     * @param statusText The status text to display.
     */
    private void showToast(String statusText) {
        // Empty or null text shows nothing.
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio584702.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 asks for the text colour of the toolbar_theme attribute; if that
     * attribute is 0, themeColor keeps its previous value. Transport buttons, title and time
     * labels get themeColor, while the shuffle and repeat indicators get inactiveColor.
     */
    private void applyColorTheme(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.getResourceId(Audio584702.this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio584702.this, theme));
                themeColor = titleColor;
            }
        } else {
            themeColor = titleColor;
        }

        // inactiveColor equals themeColor unless a toolbar theme exists to derive a dimmer colour
        // from.
        inactiveColor = themeColor;
        int theme = ThemeUtils.getResourceId(Audio584702.this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(Audio584702.this, theme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are replaced by updateShuffleIcon and updateRepeatIcon whenever a mode is
        // active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * On connect it takes the service, redraws the playback UI, restarts blinking if paused,
     * reconciles the service's playlist with the activity's, runs any pending auto-play and
     * redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; the later null checks cover
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no or an empty playlist receives the activity's list.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance so both share one object with its current index and
                    // order, and the adapter switches to it.
                    if (playlist.isSameAs(p)) {
                        // Found historic version of the playlist
                        playlist = p;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(p);
                        }
                    }
                }

                // Auto-play is repeated here because refreshList may have run before any service
                // was connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else {
                    if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private boolean isPlaylistActive() {
        // True only when a service and a playlist exist and the service's playlist matches the
        // activity's; it gates every receiver update and the prev/next behaviour.
        return (audioService != null
                && audioService != null
                && playlist != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resolves the cache service's path for the name and checks that the file exists; false when
     * there is no cache service or the name is empty.
     */
    private boolean isCachedFile(String filePath) {
        if (cacheService != null && filePath != null && filePath.length() > 0) {
            String hashedFilePath = cacheService.getCachePath(filePath);
            File file = new File(hashedFilePath);
            return file.exists();
        }

        return false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows, so exactly one of the two is visible.
        boolean showPauseButton = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visibility to apply on the next blink tick, flipped after each one.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the label between visible and invisible on each tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Every second reads the position into the seek bar and label, and reposts itself only while
     * the service is playing; onStop clears seekBar, which ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String timeString = "0:00";
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect it picks the cache data file and schedules a merge with the
            // activity-specific file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio584702_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect clears the bound flag and pendingCacheBinder.
            pendingCacheBinder = null;
        }
    };

    /**
     * Null until the cache connection reports in; context-menu actions fall back to intents for
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected; onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags gate which sound and share entries the context menu offers and which
     * actions it carries out.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * True when the resource arrays describe tracks that must be expanded; it decides whether the
     * manager loads and saves the playlist and whether onStop and onRestart involve it.
     */
    private boolean playlistExpandable;
    private AudioCacheApi pendingCacheBinder;
    /**
     * Track index to start once both playlist and service are ready, from the AutoPlayTrack extra;
     * -1 means none.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the text last put into the title view.
     */
    private String statusText;
    private boolean showShareAction = true;
    /**
     * When true, the next refresh or connection starts track 0 if nothing else is playing.
     */
    private boolean needsRefresh;
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved dialog and status state, reads the auto-play extra
        // and then obtains the playlist. If the manager is idle, an expandable list is loaded from
        // file and a plain list is built at once from resources; if the manager is busy, only
        // flags and the spinner are restored and the pending broadcast delivers the list.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio584702.this);
        setToolbarTitle(R.string.Audio584702_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, which
            // onToolbarSwatchReady then looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, so RecyclerView can skip relayout
        // of itself on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio584702.this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppColors.getLabelResId(Audio584702.this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A track info dialog that was open, or a metadata fetch that was pending, counts as
            // restoring; loadPlaylist then gets a maximum age of 0 instead of 24 hours.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Restored under the same key onSaveInstanceState writes.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The spinner and the refresh item are re-created from these flags in
            // onCreateOptionsMenu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // If a load is already running, no second request is sent; the receivers registered in
        // onStart collect its result.
        if (!Audio584702_PlaylistManager.isLoading(Audio584702.this)) {
            playlistExpandable = Playlist.isExpandable(Audio584702.this, R.array.Audio584702_track_types, R.array.Audio584702_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // 86400000 ms is 24 hours; the maximum age drops to 0 when a track info dialog is
                // showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four arrays, so
                // refreshList can run at once without a manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio584702/playlist_1023658_845013_584702";
                Playlist.Builder tracksBuilder = builder.addTracks(Audio584702.this,
                        R.array.Audio584702_track_files,
                        R.array.Audio584702_track_titles,
                        R.array.Audio584702_track_descriptions,
                        R.array.Audio584702_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playbackOrder = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity already restored them
                // from the bundle.
                playlistExpandable = Playlist.isExpandable(Audio584702.this, R.array.Audio584702_track_types, R.array.Audio584702_track_files);
                needsRefreshAction = playlistExpandable;
            }

            if (Audio584702_PlaylistManager.isExpanding(Audio584702.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio584702.this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves colours from the theme now; onToolbarSwatchReady applies them again once a
        // swatch is known.
        applyColorTheme(-1);
    }

    /**
     * Dialog text fields filled by fillTrackInfo, read by onPrepareDialog and saved across
     * recreation along with the scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True while the track info dialog should be shown; cleared by its OK button and cancel
     * listener.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    private View trackInfoView;

    /**
     * Item whose metadata is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled by onDestroy or by cancelling the progress dialog.
     */
    MetadataLoadTask infoTask;
    /**
     * Compared by canQueryStream; volatile so a value written on another thread is seen by the
     * main thread.
     */
    volatile String lastBadStreamUrl;

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent startIntent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service plays this
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    startIntent = new Intent(audioService.getPlayAction(), null, Audio584702.this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getPauseAction(), null, Audio584702.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, Audio584702.this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // Without active playback, only the highlighted track changes and nothing starts
                // playing.
                if (isPlaylistActive()) {
                    startIntent = new Intent(audioService.getPreviousAction(), null, Audio584702.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        // Go to the previous track in our list
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio584702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startIntent = new Intent(audioService.getNextAction(), null, Audio584702.this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        // Go to the next track in our list
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio584702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so the click turns shuffle off.
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * False for null, and false when the URL equals lastBadStreamUrl. In that case the live-stream
     * metadata fetch is skipped.
     */
    private boolean canQueryStream(String url) {
        boolean urlIsNew = false;
        if (url != null) {
            if (!url.equals(lastBadStreamUrl)) {
                urlIsNew = true;
            }
        }
        return urlIsNew;
    }

    /**
     * Clears the pending task and item first, so a state save no longer records a fetch in
     * progress. The dialog work is posted to the handler: remove the progress dialog, fill the
     * fields, reset scroll to the top, set the showing flag and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final DialogResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOAD);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    canQueryStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * With a result, the title gains the current song two line breaks below (e.g. "Radio" and
     * "Tune" become "Radio", a blank line, then "Tune"), and a five-line block lists status,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked, so onPrepareDialog
     * hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, DialogResult result) {
        String shoutcast = "";
        if (result != null && result != DialogResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + newLine + newLine + result.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }

            // A non-zero status reads as online and zero as offline.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcast += newLine;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = audioItem.title;
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_DOWNLOAD = 3;
    static final int SHOW_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio584702.this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio584702.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a recreated activity
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_DOWNLOAD:
                ProgressDialog downloadDialog = new ProgressDialog(Audio584702.this);
                downloadDialog.setMessage(getString(R.string.getting_track_info));
                downloadDialog.setIndeterminate(true);
                downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // with no task running it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOAD);
                        }
                    }
                });
                dialog = downloadDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View labelView;
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackTitle;
                            if (title == null || title.length() <= 0) {
                                // An empty title shows the track_has_no_title string.
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        {
                            String value = trackArtist;
                            labelView = trackInfoView.findViewById(R.id.artist_heading);
                            View divider = trackInfoView.findViewById(R.id.artist_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (value != null && value.length() > 0) {
                                if (labelView != null) {
                                    labelView.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(value);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (labelView != null) {
                                    labelView.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            String value = trackAlbum;
                            labelView = trackInfoView.findViewById(R.id.album_heading);
                            View divider = trackInfoView.findViewById(R.id.album_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (value != null && value.length() > 0) {
                                if (labelView != null) {
                                    labelView.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(value);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (labelView != null) {
                                    labelView.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            String value = trackYear;
                            labelView = trackInfoView.findViewById(R.id.year_heading);
                            View divider = trackInfoView.findViewById(R.id.year_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (value != null && value.length() > 0) {
                                if (labelView != null) {
                                    labelView.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(value);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (labelView != null) {
                                    labelView.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            String value = trackShoutcast;
                            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                            View divider = trackInfoView.findViewById(R.id.shoutcast_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if (value != null && value.length() > 0) {
                                if (labelView != null) {
                                    labelView.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(value);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (labelView != null) {
                                    labelView.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            String value = trackDescription;
                            labelView = trackInfoView.findViewById(R.id.description_heading);
                            View divider = trackInfoView.findViewById(R.id.description_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if (value != null && value.length() > 0) {
                                if (labelView != null) {
                                    labelView.setVisibility(View.VISIBLE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(value);
                                    textView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // The scroll position is applied after layout via post,
                                        // using the offset saved in onSaveInstanceState or 0 for a
                                        // newly shown dialog.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (labelView != null) {
                                    labelView.setVisibility(View.GONE);
                                }
                                if (divider != null) {
                                    divider.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            // Showing this dialog is what starts the metadata fetch for pendingItem. For a null item
            // the dialog is removed again with a toast.
            case DIALOG_DOWNLOAD:
                final AudioItem downloadItem = pendingItem;
                if (downloadItem != null) {
                    // Live streams are queried for radio metadata unless their uri matches the
                    // last bad stream address.
                    if (downloadItem.type.isLiveStream()) {
                        if (canQueryStream(downloadItem.uri)) {
                            pendingItem = downloadItem;
                            MetadataLoadTask.Listener listener = new Audio584702_TrackInfoListener(Audio584702.this, downloadItem);
                            RadioMetadataTask streamTask = new RadioMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{downloadItem.uri});
                        } else {
                            // After an error page, show the station info without fetching it again
                            showTrackInfo(downloadItem, DialogResult.empty());
                        }
                    } else {
                        pendingItem = downloadItem;
                        ResultCallback callback = new Audio584702_TrackInfoResultCallback(Audio584702.this, downloadItem);
                        // Assets are opened relative to the playlist folder, e.g. folder "music"
                        // and uri "a.mp3" give "music/a.mp3".
                        if (downloadItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;

                            try {
                                String assetPath = downloadItem.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio584702_TrackInfoFallbackTask(Audio584702.this, downloadItem));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets go through
                            // CacheCheckTask with their uri.
                            CacheCheckTask cacheTask = new CacheCheckTask(callback);
                            infoTask = cacheTask;
                            cacheTask.execute(new String[]{downloadItem.uri});
                        }
                    }
                } else {
                    // No item was pending, so the error task is posted.
                    if (handler != null) {
                        handler.post(new Audio584702_TrackInfoErrorTask(Audio584702.this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio584702.this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service for the binding if it is not running; no
            // startService call is made here.
            Intent startIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, Audio584702.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver from being registered twice; onStop nulls them after
        // unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver object and register it
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver object and register it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Set up the IntentFilter
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Receiver object and register it
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Stops blinking, saves an expandable playlist unless a save is already running, cancels
        // the cache sync, unbinds the player, unregisters the receivers and drops cached views.
        // The blink starts again when the service connects on the next start.
        super.onStop();
        // The blink starts again when the service connects on the next start.
        stopBlinking();

        if (playlistExpandable && !Audio584702_PlaylistManager.isSaving(Audio584702.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also unbound, since bindService already registered the connection.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            // Unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister the BroadcastReceiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after restart; a null seekBar also ends the progress loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, m);

        if (showShareAction) {
            MenuItem item = m.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshItem = m.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                item = submenu.findItem(playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. -1 means the item did not come
        // from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Ringtone, notification and alarm first need
        // write-settings access, then storage permission in requestSoundWithPermission.
        switch (item.getGroupId()) {
            case GROUPID_SET_RINGTONE:
                if (allowRingtone) {
                    // Without write-settings access the system settings screen is offered, and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case GROUPID_SET_NOTIFICATION:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case GROUPID_SET_ALARM:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case GROUPID_SHARE:
                Intent shareIntent = null;
                if (allowShare) {
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem activeTrack = playlist.getItem(position);
                        if (activeTrack != null) {
                            shareText = buildListeningText(activeTrack);
                            // When the track yields no text, the app label fills the listening_to
                            // string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getLabel(Audio584702.this, appLabelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio584702.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio584702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUPID_CACHE_TRY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem activeTrack = playlist.getItem(position);
                    // Only downloadable non-live tracks qualify. A play intent for the service,
                    // with track index, playlist id, manager prefix, title and a PendingIntent
                    // that reloads the same JSON file, is wrapped in a PendingIntent and handed
                    // over with the download.
                    if (activeTrack != null && activeTrack.isDownloadable() && !activeTrack.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate downloads do not share one PendingIntent.
                        int requestCode = IdGenerator.next();
                        String title = activeTrack.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, Audio584702.this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX", Audio584702_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", title);
                        }

                        Intent retrieveIntent = Audio584702_PlaylistManager.createLoadIntent(Audio584702.this, "Audio584702_playlist.json");
                        int retrieveRequestCode = IdGenerator.next();
                        autoPlayIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio584702.this, retrieveRequestCode, retrieveIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(Audio584702.this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                // With the cache service bound it is called directly; otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY true goes to
                                // AudioCacheService.
                                cacheService.startDownload(activeTrack.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", activeTrack.uri);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Returning true marks the item handled even though nothing started.
                            Toast.makeText(Audio584702.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case GROUPID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem activeTrack = playlist.getItem(position);
                    if (activeTrack != null && activeTrack.isDownloadable() && !activeTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            // A plain download, with AUTOPLAY false on the intent fallback.
                            cacheService.download(activeTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", activeTrack.uri);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUPID_CACHE_STOP_PLAYING:
                if (playlist != null && cacheService != null) {
                    AudioItem activeTrack = playlist.getItem(position);
                    if (activeTrack != null) {
                        // Stopping an item in the cache cancels its download by uri; without a
                        // cache service nothing happens.
                        cacheService.cancelDownload(activeTrack.uri);
                    }
                }
                break;
            case GROUPID_START:
            case GROUPID_RESTART:
                // Start and restart both go through playTrack.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUPID_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio584702.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUPID_STOP:
                if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio584702.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUPID_REWIND:
                // The current active track seeks to 0 and has its saved progress reset; any other
                // track only has its saved progress reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (isPlaylistActive() && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUPID_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem activeTrack = playlist.getItem(position);
                    if (activeTrack != null) {
                        if (cacheService != null) {
                            // Deletes the cached file directly or via a DELETE intent when the
                            // cache service is not bound.
                            cacheService.deleteCachedFile(activeTrack.uri);
                        } else {
                            Intent removeIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", activeTrack.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;
            case GROUPID_INFO:
                if (playlist != null) {
                    AudioItem activeTrack = playlist.getItem(position);
                    if (activeTrack != null) {
                        activeTrack.type.isLiveStream();
                        // Setting pendingItem before showing the progress dialog is what lets
                        // onPrepareDialog start the metadata fetch for this item.
                        pendingItem = activeTrack;
                        showDialog(DIALOG_DOWNLOAD);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the request, then offers the system ACTION_MANAGE_WRITE_SETTINGS screen for this
     * package with request code 50, which onActivityResult matches.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        final int WRITE_SETTINGS_REQUEST_CODE = 50;

        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 write-settings access is granted with the manifest, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks canWriteSettings again rather than the result code, then continues the remembered
        // request, which may now ask for storage permission; without access the request is
        // dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.share:
                handled = true;
                String currentTitle = "";
                // Prefers the service's now-playing text plus the current item's shareable uri;
                // otherwise builds the text from the playlist's current item; falls back to the
                // app label when both give nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (currentTitle.length() > 0) {
                            currentTitle += " ";
                        }
                        currentTitle += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentTitle = buildListeningText(currentItem);
                }

                if (currentTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to, AppColors.getLabel(this, appLabelResId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(shareIntent);

                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio584702.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;

                // Saves the scroll position first, since the list is replaced when the expansion
                // finishes.
                saveListState();

                // Force download of the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio584702.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The playlist is published through the static setter before SAVE is sent, so the manager
     * saves this instance; the reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584702.PlaylistManager.action.SAVE", null, Audio584702.this, Audio584702_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584702_playlist.json");

        // The playlist is handed to the manager directly rather than as an extra
        Audio584702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * destinationType is 1, 2 or 4. Checks that external storage is mounted, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony,
     * then starts SetRingtoneService with the item, its folder and the type.
     */
    private void setAsSound(int trackIndex, int destinationType) {
        boolean storageUnavailable = !(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (storageUnavailable) {
            Toast.makeText(Audio584702.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(destinationType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index is treated like a missing item.
            AudioItem selected = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    Toast.makeText(Audio584702.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(destinationType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && destinationType == 1) {
                        Toast.makeText(Audio584702.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(Audio584702.this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", selected);
                        startIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", destinationType);
                        startService(startIntent);
                    }
                }
            } else {
                Toast.makeText(Audio584702.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio584702.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Devices with no TelephonyManager count as having telephony; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatchColor of -1 means the toolbar colour is not known, and the controls background is left
     * unchanged. applyColorTheme treats a textColor of -1 as a request to resolve the colour from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio584702_PlaylistManager.getStatus(Audio584702.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Equal to the sound kinds that requestSoundWithPermission passes as request codes.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingTrackIndex, set before the permission was
                    // requested.
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio584702.this, container);
    }
}
