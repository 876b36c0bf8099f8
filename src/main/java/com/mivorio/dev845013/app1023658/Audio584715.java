/*
 * Shows one playlist as a list with a music-controls bar and drives playback through a bound
 * AudioService, sending each user action to it as an intent and redrawing from the local
 * broadcasts it sends back. A list whose resources are marked expandable is loaded or expanded by
 * the Audio584715_PlaylistManager service, which returns it through a static getCurrentPlaylist
 * hand-off plus a broadcast. Any other list is built straight from resource arrays in onCreate.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the activity's list
 * and the service's. onStart binds and registers receivers, onStop undoes them, and the service
 * connection callback reconciles the two lists. Track info runs from a context-menu pick through a
 * progress dialog and a background lookup to showTrackInfo.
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
 * The three interfaces let one object serve as click handler for the control buttons, row-tap
 * listener and row context-menu builder; refreshAdapter passes this object to PlaylistAdapter for
 * all three roles.
 */
public class Audio584715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean logEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which checks whether the
     * current theme is the material one.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
    /**
     * The activity's own list. onServiceConnected may replace it with the service's object when
     * both describe the same list, and PlaylistManagerReceiver replaces it when a load or expand
     * finishes, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    /**
     * -1 means the label id has not been read yet.
     */
    int appLabelResId = -1;
    /**
     * Set only in onCreateOptionsMenu, and only when needRefresh is true. While it is null,
     * showRefreshProgress cannot attach the spinner and sets progressPending so the spinner is
     * shown once the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable lists. It decides whether the refresh menu item is kept, and it survives
     * recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Recorded in onCreate from the track-type and file arrays. onRestart and onStop read it to
     * decide whether the playlist manager must reload or save the list.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. refreshAdapter and onServiceConnected read it, and when true they
     * play track 0 once and then clear it.
     */
    private boolean autoPlayFirst;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex this holds a ringtone request across the permission dialogs
     * and the system Settings screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records a refresh spinner that was requested before the options menu existed; saved across
     * recreation and replayed by onCreateOptionsMenu.
     */
    private boolean progressPending;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Both colours are overwritten by applyThemeColors in onCreate. defaultColor tints active
     * controls and mutedColor tints the shuffle and repeat indicators while those modes are off.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries are added and whether their handlers act;
     * shareMenuVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It may be null at
     * any other time, which is why almost every path checks it first.
     */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart creates and
     * registers each one, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toggled on every blink tick to decide whether the elapsed-time view is shown or hidden next.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity. showTrackInfo and the lookup fallbacks
     * post to it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 until it has been read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played at most once by
     * refreshAdapter or onServiceConnected, whichever first has both a list and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", wrapped by R.string.listening_to. With no title, the URI is used alone with no
     * details. A null item gives "".
     */
    private String describeItem(AudioItem item) {
        // The result starts empty so that a null item, or one with neither title nor URI, falls
        // through to the empty-string return at the end.
        String s = "";

        if (item != null) {
            // With no title the bare URI is used, and neither details nor a shareable-URI suffix
            // are added in that branch.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    s = item.uri;
            } else {
                s = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined in the fixed order artist, album, year, separated by ", ",
                // and the parenthesis is added only when at least one exists; for example, album
                // "B" with no artist or year gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum)
                            s += ", " + album;

                        if (hasYear)
                            s += ", " + year;
                    } else if (hasAlbum) {
                        s += album;

                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear)
                        s += year;

                    s += ")";
                }

                // A URI that hasShareableUri accepts is appended after a space, so "Song (A,
                // 1999)" with URI u becomes "Song (A, 1999) u" before the wrapping string is
                // applied.
                if (item.hasShareableUri())
                    s += (s.length() > 0 ? " " : "") + item.uri;
            }
        }

        // The composed text fills the listening_to format string; an empty result stays "" so
        // callers can substitute the app name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * The pending pair is stored first because the dialog listeners and onRequestPermissionsResult
     * run later and read it instead of the parameters. There are three outcomes: the storage
     * permission is already granted and the ringtone is set at once, a rationale dialog is shown
     * first, or the system request starts straight away.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed. Pop up the system dialog to let him grant permission.
                                ActivityCompat.requestPermissions(Audio584715.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // showConfirmDialog attaches this one listener to both buttons, so
                            // Cancel arrives here and drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Handles dismissal by Back or by touching outside the dialog, which neither
                // button listener sees.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
            } else { // No explanation needed, we can request the permission.
                // The request code is one of the CONTEXT_MENU constants, and
                // onRequestPermissionsResult maps it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // pendingRequestCode will be reset in onRequestPermissionsResult()
            }
        } else {
            // Any code other than the three ringtone codes does nothing here, but the pending pair
            // is still cleared below.
            switch (requestCode) {
                default:
                    break;
                case CONTEXT_MENU_RINGTONE: // Ringtone
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION: // Notification
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM: // Alarm
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved list file, passing maxAge as MAX_AGE_MILLISECS.
     * The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to importPlaylist. Callers pass 86400000 ms,
     * which is 24 hours, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.action.LOAD", null, this, Audio584715_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584715_playlist.json");
        loadIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Package-private so helper classes in the package can reach it. Clearing currentTask and
     * pendingItem first marks the lookup as finished, so onSaveInstanceState no longer saves the
     * item and a rotation does not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final DialogResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to handler so it runs on the handler's thread whatever
            // thread called this method.
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed instead of dismissed, so the next request
                    // builds it again and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    // A missing or empty result leaves only the item title and description; a real
                    // result also adds the song title and a block of listener and bitrate lines.
                    if (result != null && result != DialogResult.empty()) {
                        String br = System.getProperty("line.separator");
                        // For item "Radio" and song "Tune" the title becomes "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + br + br + result.getSongTitle() : item.title;
                        // A non-zero status selects the online text and zero selects offline; each
                        // later line formats one numeric field of the result.
                        shoutcast += ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + br
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + br
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + br
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + br
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty here, and onPrepareDialog hides
                    // every section whose string is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info view starts scrolled to the top; only onSaveInstanceState keeps a
                    // non-zero position, across rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog's content is filled by onPrepareDialog from the trackInfo fields
                    // set above.
                    showDialog(DIALOG_TRACK_INFO);

                    canQueryStream(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and then to the service's. The service's list is
     * shuffled only when the activity has no list or hasSameOrder reports a different order, then
     * the indicator and stored preference are updated.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastString) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;

        if (pl != null) {
            pl.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !pl.hasSameOrder(playlist))
                    pl.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // getShuffleMode reads this preference back, so it is the value the indicator, the menu
        // check marks and new playlists use. commit writes synchronously before the method
        // returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the indicator button produces a toast.
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * SHUFFLE only changes the tint to defaultColor and keeps the current drawable; SEQUENTIAL and
     * any other value reset the drawable and use mutedColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service, then to the activity's list, then updates the indicator and
     * stores the mode under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted with defaultColor; OFF and any other mode use mutedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // This call with a blend mode is the one whose tint remains, since it follows
                    // and replaces the colour set just above.
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button it is given;
     * the cancel listener covers Back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder = builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder = builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // The group id picks the action and the item id carries the row position;
        // onContextItemSelected reads both. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, because the lookup needs
                // its URI and type.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a telephony radio, and setRingtoneOf checks
            // hasPhone again before acting.
            if (ringtoneAllowed && hasPhone())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The three CONTEXT_MENU values match the context-menu group ids 1 to 3 and also serve as
     * permission request codes. The dialog ids 2 and 3 repeat those numbers but are only passed to
     * the managed-dialog calls, so they do not collide.
     */
    static final int CONTEXT_MENU_RINGTONE = 1,
            CONTEXT_MENU_NOTIFICATION = 2,
            CONTEXT_MENU_ALARM = 3,
            DIALOG_TRACK_INFO = 2,
            DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Keys in the getPrefs file for the stored PlaybackOrder and RepeatMode names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE", REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme, as reported by the shared
        // ThemeChecker.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584715_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission passes when opening the
        // system screen. The result code is ignored and canWriteSettings is checked again, because
        // that screen's answer is the setting itself.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write-settings granted, a pending request moves on to the
                // storage-permission step, which then sets the ringtone.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the activity's list before the play intent, so the
                // TRACK_INDEX extra refers to that list; without a list the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the previous action goes to the service. Otherwise
            // only the local cursor moves and the rows are redrawn so the highlighted track
            // changes.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Mirrors the prev branch; MANUAL is passed so the list advances as for a user action.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so a tap switches it to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then ALL_TRACKS back to
            // OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                default:
                    break;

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position added in onCreateTrackContextMenu; -1 carries no
        // position and goes to super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // If write-settings is already granted, control goes straight to the
            // storage-permission step; otherwise the user is asked to open the Settings screen
            // first. Both paths store the pending pair that later steps read.
            case 1: // Set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                }
                break;

            case 2: // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                }
                break;

            case 3: // Set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(CONTEXT_MENU_ALARM, position);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                }
                break;

            // The share text comes from describeItem, falling back to listening_to with the app
            // label when the item yields nothing.
            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                String appName = AppColors.getLabel(this, appLabelResId);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // The intent stays null when the item or the list is missing, and the user
                    // only sees the toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Storing pendingItem before showDialog matters because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Only downloadable items that are not live streams qualify. The code builds a PLAY
            // intent for AudioService wrapped in a PendingIntent, plus a nested PendingIntent that
            // reloads the list file, so the cache service can start playback once the download
            // finishes.
            case 11: { // Download
                AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh IdGenerator request code, because
                    // PendingIntents with equal intents and equal request codes would otherwise
                    // resolve to the same one.
                    int requestCode = IdGenerator.next();

                    // Prepare a Play Track pending intent
                    Playlist listToAdd = playlist;
                    String audioTitleStr = trackItem.title;
                    Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

                    if (listToAdd != null)
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", listToAdd.id);

                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX", Audio584715_PlaylistManager.getActionPrefix());

                    if (audioTitleStr != null && !audioTitleStr.isEmpty())
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", audioTitleStr);

                    Intent loadIntent = Audio584715_PlaylistManager.createLoadIntent(this, "Audio584715_playlist.json");
                    intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts the cache service with the same PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                        else {
                            intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            } break;

            // Like the download case but without autoplay, so the file is only fetched into the
            // cache.
            case 12: { // Cache
                AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.download(trackItem.uri);
                    else {
                        Intent intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            } break;

            case 13: { // Uncache
                // Cancelling needs the bound cache service; without it this pick does nothing.
                AudioItem trackItem = (playlist != null && audioCacheService != null) ? playlist.getItem(position) : null;
                if (trackItem != null)
                    audioCacheService.cancelDownload(trackItem.uri);
            } break;

            // Both picks start the track through playTrack in the same way.
            case 14: // Play from Start
            case 15: // Play from Position
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Acts only when the service plays this list and the row is its current track, so
                // pausing another row does nothing. Auto-resume is turned off first.
                if (audioService != null && playlist != null) {
                    Playlist listToPause = audioService.getPlaylist();
                    if (playlist.isSameAs(listToPause)) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist listToPause = audioService.getPlaylist();
                    if (playlist.isSameAs(listToPause)) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 18: { // Pause and Stop
                boolean invalidate = false;

                // On the current track playback is rewound to 0 and the cached progress is reset;
                // on any other row only the cached progress is reset, which needs the cache
                // service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    Playlist listToPause = audioService.getPlaylist();
                    if (playlist.isSameAs(listToPause) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        invalidate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        invalidate = true;
                    }

                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } break;

            case 19: { // Remove from Cache
                AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
                if (trackItem != null) {
                    // Deletion goes through the bound service, or otherwise through a DELETE
                    // intent to the cache service.
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    else {
                        Intent intent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
            } break;

            default:
                // Group ids not handled above go to super; every handled group returns true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues the request from
     * there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated during super.onCreate through the setContentView override, so the
        // findViewById calls below can find their views.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584715_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the controls bar into the stub; if nothing is inflated the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View item = stub.inflate();
            if (item == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons may already be set by updatePlayPauseButtons, so they are looked up only
        // when still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in the layout, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource id is read once and later gives the app name for share text.
        if (appLabelResId == -1)
            appLabelResId = AppColors.getLabelResId(this);

        boolean trackInfoPending;

        // trackInfoPending is true if the info dialog was open or a lookup was running
        // (pendingItem saved), and it makes the playlist load below ignore cached age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored text is pushed to the title view at once so the bar does not flash empty
            // before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played once the list and
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, the list is either loaded asynchronously (when
        // expandable) or built synchronously from the four resource arrays and shown at once. If a
        // load is already running, as after a rotation, it is not restarted.
        if (!Audio584715_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584715_track_types, R.array.Audio584715_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 forces a fresh load while track info is involved; otherwise a
                // saved list up to 86400000 ms (24 hours) old is accepted.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L); // Override expiration if user is getting info
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio584715/playlist_1023658_845013_584715";
                builder = builder.addTracks(this, R.array.Audio584715_track_files, R.array.Audio584715_track_titles, R.array.Audio584715_track_descriptions, R.array.Audio584715_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The builder takes the modes stored in preferences, so a rebuilt list keeps the
                // user's shuffle and repeat choice.
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Expandability is worked out again only on a fresh start; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584715_track_types, R.array.Audio584715_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio584715_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Lets the volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch colour is known yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog refreshes their
        // content each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);

                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo keeps a closed dialog from being reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // request builds a new one; with no task running, the cancel does nothing
                        // extra.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share item always shows as an action with the share icon; otherwise it
        // is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists needing refresh, and a spinner requested earlier
        // through progressPending is shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops an in-flight metadata lookup; pendingItem and audioService are cleared so this
        // instance no longer holds them.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Menu items that set handled to true are answered here; the shuffle items and unknown ids
        // leave it false and are also passed to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh: {
                // Scroll position and player state are saved before the list is rebuilt through
                // importPlaylist.
                savePlaylistState();
                importPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            } break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // The repeat items act only when a list exists; otherwise they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String str = "";

                // When the service has a prepared track, its now-playing text is used unless it is
                // empty or equals no_track. For text "Song" with shareable URI u the result is the
                // listening_to text for "Song", a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    str = audioService.getNowPlayingText();
                    if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track)))
                        str = getString(R.string.listening_to, str);
                    else
                        str = "";

                    AudioItem listeningToItem = audioService.getCurrentItem();
                    if (listeningToItem != null && listeningToItem.hasShareableUri()) {
                        String url = listeningToItem.uri;

                        if (str.length() > 0)
                            str += " ";

                        str += url;
                    }
                } else {
                    // Player is probably stopped
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        str = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app label, so the share text
                // is never empty.
                if (str.length() == 0) {
                    String appName = AppColors.getLabel(this, appLabelResId);
                    str = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);

                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes to the service only when bound, but the item is
                    // reported as handled either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            } break;

            default:
                break;
        }

        if (!handled) {
            // Unhandled items return whatever super returns.
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and player state each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections below (artist, album, year, stream status, description) shows
        // its heading, divider and text only when its string is non-empty, and hides all three
        // otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the current pass, once the dialog
                        // content is in place, restoring the position kept across rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Takes the item set by the context menu or restored from saved state and starts the
            // right lookup; the result callbacks later call showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are queried through RadioMetadataTask unless the URL previously
                // failed; a failed URL shows basic info straight away through an empty result.
                if (item.type.isLiveStream()) {
                    if (canQueryStream(item.uri)) {
                        pendingItem = item;

                        MetadataLoadTask.Listener callback = new Audio584715_TrackInfoListener(this, item);

                        RadioMetadataTask radioTask = new RadioMetadataTask(callback);
                        currentTask = radioTask;
                        radioTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, DialogResult.empty());
                } else {
                    pendingItem = item;

                    ResultCallback callback = new Audio584715_TrackInfoResultCallback(this, item);

                    // Asset items are opened from the APK assets, with the list folder prepended
                    // when set; for example folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        currentTask = assetTask;

                        AssetFileDescriptor fileDescriptor = null;
                        try {
                            String path = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir))
                                path = dir + "/" + path;

                            fileDescriptor = getAssets().openFd(path);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio584715_TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are checked through
                        // CacheCheckTask using their URI.
                        CacheCheckTask checkTask = new CacheCheckTask(callback);
                        currentTask = checkTask;
                        checkTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the error task is posted so the progress dialog does
                // not stay open.
                if (handler != null) {
                    handler.post(new Audio584715_TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootItem = menu.findItem(R.id.shuffle_mode);
        if (rootItem != null) {
            SubMenu subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                // Check marks follow the stored modes rather than the menu's own state, so they
                // stay correct after changes made from the indicator buttons.
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        rootItem = menu.findItem(R.id.repeat_mode);
        if (rootItem != null) {
            SubMenu subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default and is also used for any mode not listed below.
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the CONTEXT_MENU value passed with the request. grantResults is empty
        // when the request is cancelled, so its length is checked before reading the first entry.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOf(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every request code, whether or not a ringtone was set.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are touched. An EXPANDED status leads to a new expansion, and a
        // SAVED status loads the saved file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio584715_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                importPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose info is being fetched is saved so onCreate can restart the lookup after
        // recreation.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view because trackInfoScrollY is only updated
        // here and in showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            // Keep current scroll position if user rotates device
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
    protected void onStart() {
        super.onStart();

        // The player type is refreshed on each start in case it changed while the activity was
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // serviceBinding blocks a second bind until onServiceConnected or onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The five player broadcasts handled by AudioServiceReceiver are registered with the local
        // broadcast manager only.
        if (audioServiceReceiver == null) { // Start listening
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the AudioServiceReceiver and its intent filters
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
        }

        // Registers for the ringtone service's result broadcasts.
        if (setRingtoneReceiver == null) { // Start listening
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Registers the SetRingtoneReceiver and its intent filters
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
        }

        // Registers for the playlist manager's load, save, expand and error broadcasts.
        if (playlistManagerReceiver == null) { // Start listening
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the PlaylistManagerReceiver and its intent filters
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
        }

        // Redraws the controls at once from whatever service reference is held, before any
        // broadcast arrives.
        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again when the service connects on the next start.
        stopBlinking();

        // The list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio584715_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops the background cache check; CacheUpdateTask's onPostExecute skips its redraw once
        // cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a bind that is connected or still pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The cached views are cleared so the next start looks them up again through the lazy
        // getters.
        trackTitleView = null;
        seekBar = null;

        // Removes any spinner from the refresh item and clears progressPending.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, in which case the bar's background stays as it is.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
                playerControls.setBackgroundColor(this.swatchColor);
        }

        // Tints are applied again with the toolbar's text colour, which becomes defaultColor.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        // Called from the base class during onCreate to inflate the activity layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service
     * plays another list or is not bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; Enum.valueOf throws on null or on
                // an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    default:
                        break;

                    // Paused starts the blinking elapsed time and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                            blinkRunnable.start();

                        break;

                    // Preparing shows the new title and resets the position to 0:00 before
                    // playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Playing goes through updateServiceState, which sets the duration and starts
                    // the once-a-second progress updates.
                    case Playing:
                        updateServiceState();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped resets the progress and clears the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, any other text blanks
                // the title instead, unless no_track is what the title shows now.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } else if ("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for RINGTONE_SET and ERROR from the ringtone service; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text is still saved and can be
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily because onStop clears some cached view references.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void resetProgress() {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private String ringtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. setRingtoneOf is only called with those three.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    private boolean hasPhone() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means there is
        // no telephony radio.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and a
     * phone for the ringtone type. Each failed check shows a toast. Only then does
     * SetRingtoneService receive the item, the list folder and the type; its result is broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtoneOf(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 means no colour was given, so the toolbar theme's text colour is used; if that theme
        // attribute is missing, defaultColor keeps its earlier value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                defaultColor = textColor;
            }
        } else
            defaultColor = textColor;

        // mutedColor starts equal to defaultColor and becomes the theme's inactive variant when
        // the toolbar theme exists.
        this.mutedColor = defaultColor;

        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            this.mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), defaultColor);

        ImageView pauseToggleView = (ImageView) findViewById(R.id.play);
        if (pauseToggleView != null) {
            pauseToggleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        pauseToggleView = (ImageView) findViewById(R.id.pause);
        if (pauseToggleView != null) {
            pauseToggleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultColor);

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        // The indicators start muted; updateShuffleIndicator and updateRepeatIndicator switch the
        // active modes to defaultColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultColor);
    }

    private void playTrack(int index) {
        // The list's cursor moves even when playback cannot start, so the highlighted row still
        // changes.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both the adapter's item at this index and a service reference; otherwise
        // only the cursor moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;

            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view reference is cleared so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is no longer bound, the play intent is reused to bind again;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updateServiceState();
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service's list is this list as isSameAs defines it, even if playback is
        // paused or stopped; it does not mean audio is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Always returns audio_event, made by lowercasing "Audio" and adding "_event".
     */
    private static String analyticsEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Write-settings must be granted at run time only from Android M onward; on older versions
        // this check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sync the service's playlist with the given one
    private void syncServicePlaylist(Playlist updatePlaylist) {
        // Hands updatePlaylist to the service, keeping the track the service is playing. The
        // current index is carried over only when the service's list is this activity's list
        // (isEqualTo) or the same list as updatePlaylist (isSameAs); otherwise nothing is handed
        // over. If the service has no list, updatePlaylist is set directly.
        if (audioService != null && updatePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(updatePlaylist))
                        return;

                    // When the service's index is missing or points at a different item from the
                    // one playing, the playing item is looked up in the new list by item and then
                    // by URI. For example, an item playing at index 5 of the old list and found at
                    // 3 in the new one sets index 3.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem listeningToItem = audioService.getCurrentItem();
                        if (listeningToItem != null) {
                            currentTrackIndex = updatePlaylist.indexOf(listeningToItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = updatePlaylist.indexOfUri(listeningToItem.uri);
                        } else
                            currentTrackIndex = -1;
                    }

                    // An index that is not found leaves the new list's cursor unchanged.
                    if (updatePlaylist.isValidIndex(currentTrackIndex))
                        updatePlaylist.setCurrentIndex(currentTrackIndex);
                }

                // The new list takes over the service's player state.
                updatePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatePlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies results from the playlist manager service to the activity, its adapter and the bound
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided before playlist is
                // replaced, by comparing with the old list; a service with no list also counts.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from preferences and are copied onto the loaded list, replacing
                // whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackMode = getShuffleMode();

                Playlist newPlaylist = Audio584715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again once synced, through the same static hand-off
                    // that savePlaylist uses.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateServiceState();

                    // A paused track of this list resumes blinking, which onStop stopped.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                }
            } else if ("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from resources.
                importPlaylist();
            } else if ("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving (the expand request already asked the
                // manager to save) and with the spinner hidden at the end.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackMode = getShuffleMode();

                Playlist newPlaylist = Audio584715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must hold a PlaylistStatus name. Only an expansion error
                    // changes the view, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new list. It then restores
     * the saved scroll row and plays a requested track when a list and a service are both present.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity fills the adapter's three listener slots: selection, context menu and
            // click.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584715));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is the activity's own file, separate from the getPrefs file;
        // savePlaylistState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A requested track plays if the service is stopped, or paused on a different list; it
            // is consumed even when nothing is played, so it runs at most once.
            if (autoPlayTrack >= 0) {
                Playlist listToAdd = audioService.getPlaylist();
                boolean addingCurrent = playlist.isSameAs(listToAdd);
                // A service paused on this same list is left alone so its position is not lost.
                if (audioService.isStopped() || (audioService.isPaused() && !addingCurrent))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist listToAdd = audioService.getPlaylist();
                boolean addingCurrent = playlist.isSameAs(listToAdd);
                if (audioService.isStopped() || (audioService.isPaused() && !addingCurrent))
                    playTrack(0);
            } else
                return;

            autoPlayFirst = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Filled by onCreate or lazily by updatePlayPauseButtons; exactly one of the two is visible at
     * a time.
     */
    private ImageButton playButton, pauseButton;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state from another list counts as not playing, so this activity's play button
        // stays visible.
        if (isPlaying && isPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Cached view lookups filled lazily by their setters; onStop clears trackTitleView and
     * seekBar.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Reconciles the activity with the service once it is bound and plays any requested track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceReference and marked bound
            // before the controls are redrawn.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateServiceState();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkRunnable != null)
                    blinkRunnable.start();
            }

            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this list, the activity adopts
                // the service's object so both work on one instance. Otherwise the service
                // receives the activity's list.
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSameAs(aPlaylist);
                    if (isSamePlaylist) {
                        playlist = aPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(aPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Consumes the autoplay request here when the list arrived before the service did;
                // refreshAdapter handles the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference and null checks elsewhere
            // do not catch a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * On each tick the elapsed-time view switches between visible and invisible. Ticks change
     * nothing until currentTimeView has been looked up, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time and posts itself again after 1000 ms while the service
     * is playing. Once playback stops it is not posted again; a -1 position shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String elapsedStr = TimeFormatter.format(currentPosition);
                        setCurrentTime(elapsedStr);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void updateServiceState() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service playing this list the bar is enabled. A prepared track sets the
            // maximum to its duration, shows the position, the total time and, if none is shown,
            // the title, and starts the progress runnable while playing.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String elapsedStr = TimeFormatter.format(currentPosition);
                        setCurrentTime(elapsedStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is still the service's list; the
                // elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds an empty list carrying the path and stored modes, publishes it as the manager's
     * current list, then asks the manager to expand it from the four resource arrays. The manager
     * saves the result to the list file afterwards and reports PLAYLIST_EXPANDED.
     */
    private void importPlaylist() {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584715_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio584715/playlist_1023658_845013_584715";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio584715_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584715_track_files);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584715_track_titles);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584715_track_descriptions);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584715_track_types);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584715_playlist.json");
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584715.PlaylistManager.action.SAVE", null, this, Audio584715_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584715_playlist.json");

        // The manager reads the list to save from this static slot, so it must be set before the
        // SAVE intent is sent.
        Audio584715_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showRefreshProgress() {
        // If the menu does not exist yet, the request is kept in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any deferred request, so a later menu creation shows no spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressPending = false;
    }

    private void stopBlinking() {
        if (blinkRunnable != null) {
            // Blinking is stopped only once the time view is known, and the view is left visible
            // so it does not stay hidden between ticks.
            if (currentTimeView != null) {
                blinkRunnable.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored name falls back to OFF; valueOf throws if the stored string is not a
        // RepeatMode name. The fallback below runs only when getPrefs returns null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));

        if (playbackOrder == null) {
            playbackOrder = (playlist != null) ? playlist.playbackOrder : (audioService != null ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL);
        }

        return playbackOrder;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Store the current position in the playlist
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Player state and current track are stored next to the scroll row in the
                    // activity's own preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The named preferences file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Background cache check; onStop cancels it and sets it to null.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Set by cacheServiceConnection. Every cache action checks it and sends an intent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheBinder;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connection the service is pointed at the shared cache file and a merge of this activity's
     * own cache file is scheduled.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio584715_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheBinder and the bound flag are cleared, while audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            pendingCacheBinder = null;
        }

    };

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name; otherwise checks that the file exists at
        // the service's cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files on disk and with the player state on a worker thread,
     * then redraws the rows if anything changed. The activity field must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio584715 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs a list and a cache service; otherwise it returns false and no redraw happens.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCacheSettingOn = NetworkUtils.canUseCache();
                boolean isDownloadSettingOn = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Items are compared with the playing item only when the service plays this
                    // list; otherwise AudioItem.empty() is used in its place.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem listeningToItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;
                        boolean isListeningToItem = trackItem.isSameAs(listeningToItem);

                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Reset potentially externally deleted saved files
                            if (cacheItem.cached) {
                                if (!(isCacheSettingOn && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheSettingOn && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With downloads allowed, queued items start downloading, but only
                            // downloadable non-live items.
                            if (isDownloadSettingOn && state == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    activity.audioCacheService.download(trackItem.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isListeningToItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing item is marked STREAMING or PLAYING while audio plays and
                        // PAUSED while paused.
                        if (playing && isListeningToItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached and downloaded states are reconciled; each
                    // continue skips items that need no change, so changed becomes true only when
                    // a record was updated.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;

                        if (activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Reset potentially externally deleted saved files
                            if (cacheItem.cached) {
                                if (isCacheSettingOn && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                else
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheSettingOn && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            // The Boolean travels to onPostExecute, which casts it back.
            return new Boolean(changed);
        }
    }

    /**
     * The running metadata lookup; cancelled by the progress dialog's cancel and by onDestroy, and
     * set to null by showTrackInfo.
     */
    MetadataLoadTask currentTask;
    /**
     * Saved and restored with the instance state, so a stream that already failed is not queried
     * again after recreation.
     */
    volatile String lastBadStreamUrl;
    /**
     * The item whose info is being fetched. onCreate treats a restored value as a pending lookup
     * and loads the list with max age 0.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is open; cleared by its OK button and cancel, and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, kept across rotation by onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * Dialog text filled by showTrackInfo or restored from saved state; an empty or null value
     * hides its section.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * False for null and for the URL whose status page failed. lastBadStreamUrl is volatile, so
     * writes from other threads are seen here.
     */
    private boolean canQueryStream(String url) {
        // equals is called on url, so a null lastBadStreamUrl never matches and any non-null URL
        // may then be queried.
        return (url != null && !url.equals(lastBadStreamUrl));
    }
}
