/*
 * Drives an audio playlist screen. The track list is either built at once from resource arrays or
 * loaded and expanded by Audio584709_PlaylistManager, then shown in a RecyclerView. Play, pause,
 * stop, seek and skip commands go to a bound AudioService. Results come back as local broadcasts:
 * AudioServiceReceiver updates the title, seek bar, time labels and play/pause buttons, and
 * PlaylistManagerReceiver installs each loaded or expanded list and reconciles it with the
 * service's list. Long-pressing a track opens a context menu whose group id picks the action and
 * whose item id carries the track position; the sound actions first pass a write-settings step and
 * a storage-permission step. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
 * Acts as the click listener for the transport buttons and as the adapter's selection and
 * context-menu listener; refreshList passes this activity to the PlaylistAdapter constructor three
 * times, so one object fills every role.
 */
public class Audio584709 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is not found, the
     * receivers compare it with R.string.no_track, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Records the request code and the track so that the rationale dialog or
     * onRequestPermissionsResult can finish the job later. It then either asks for
     * WRITE_EXTERNAL_STORAGE or, if that is already held, runs setAsSound at once. The request
     * code also names the sound kind: RINGTONE, NOTIFICATION or ALARM.
     */
    private void requestStoragePermission(final int requestCode, final int track) {
        this.requestCode = requestCode;
        this.pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, the system suggests showing an
            // explanation. The confirm dialog shows it, and only the OK button goes on to the real
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio584709.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio584709.this.requestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, and any other button, drops the pending request by
                                    // setting both fields back to -1, the value that means nothing
                                    // is pending.
                                    Audio584709.this.requestCode = -1;
                                    Audio584709.this.pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing by back or by an outside touch is handled the same way as
                            // Cancel.
                            Audio584709.this.requestCode = -1;
                            Audio584709.this.pendingTrack = -1;
                        }
                    });
                return;
            }

            // The answer arrives in onRequestPermissionsResult under this same code, which
            // switches on it to pick the RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission already held: act at once. These cases mirror the cases in
        // onRequestPermissionsResult.
        switch (requestCode) {
            case RINGTONE:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The pending pair is cleared after acting, so a later onActivityResult finds nothing to
        // resume.
        this.requestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates lazily and then reuses, setting new text on the same
     * object rather than making a new toast for each message.
     */
    private Toast toast = null;

    /**
     * Builds the "listening to" text for a track, so we can share it
     */
    private String buildListeningText(AudioItem item) {
        // The message starts empty. If it is still empty at the end, nothing is shareable and
        // callers substitute a text built from the app label.
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist == null) || (artist.length() == 0)) ? false : true;
                boolean hasAlbum = ((album == null) || (album.length() == 0)) ? false : true;
                boolean hasYear = ((year == null) || (year.length() == 0)) ? false : true;

                message = title;

                // The details go in parentheses, joined by commas in the order artist, album,
                // year. Trace: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)". Album "B" alone gives "Song (B)". With none of the three the message
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";

                    if (hasArtist) {
                        message += artist;

                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            message += album;

                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += year;
                        }
                    }

                    message += ")";
                }

                // A shareable URI follows after one space, so "Song (A)" becomes "Song (A) "
                // followed by the URI.
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else {
                // Without a title the URI alone is used, if there is one. An item with neither a
                // title nor a URI yields an empty message.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // A non-empty message is wrapped in the listening_to format string. An empty one returns
        // "" so callers can tell that nothing was built.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Each of these is also a context-menu group id, read back in onContextItemSelected. RINGTONE,
     * NOTIFICATION and ALARM (1, 2, 3) are also the permission request codes of
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    /**
     * These further group ids must stay distinct from the ones above, because the group id alone
     * selects the branch in onContextItemSelected.
     */
    private static final int PLAY = 11, DOWNLOAD = 12, SYNC = 13;
    private static final int START_PLAYLIST = 14, PLAY_TRACK = 15;
    private static final int PAUSE = 16, STOP = 17, REW = 18, DELETE = 19;

    /**
     * Pending request shared by the write-settings step, the storage step and their callbacks. A
     * value of -1 in either field means no request is waiting.
     */
    private int requestCode = -1;
    private int pendingTrack = -1;

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the file name and
     * maxAgeMillis. The outcome returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.LOAD", null,
            this, Audio584709_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584709_playlist.json");
        intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stays -1 until onCreate resolves it through AppColors.getLabelResId. Both share paths use it
     * to build a fallback text when a track gives none.
     */
    int appLabelResId = -1;

    /**
     * Text for INFO_DIALOG. showTrackInfo fills these fields, onPrepareDialog reads them, and
     * onSaveInstanceState keeps them so the dialog survives recreation. A null or empty field
     * hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*
     * Stream whose metadata could not be loaded, so we don't keep
     * trying to load it again
     */
    volatile String lastBadStreamUrl;
    /**
     * Track whose info is being looked up while WAITING_DIALOG is up. It is saved as a Parcelable
     * so the lookup restarts after recreation, and it is cleared when the lookup ends, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the waiting dialog or destroying the activity
     * can stop it.
     */
    MetadataLoadTask metadataTask;

    /**
     * Ids for the activity's managed dialogs. showDialog creates each one through onCreateDialog
     * the first time and fills it through onPrepareDialog before every show.
     */
    static final int INFO_DIALOG = 2;
    static final int WAITING_DIALOG = 3;

    /**
     * True while INFO_DIALOG should be on screen. OK and cancel reset it, and onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Final step of a track-info lookup. It clears the task and the pending item, then on the
     * handler's thread swaps the waiting dialog for INFO_DIALOG. Stream data in info adds a second
     * title line and a block of status, listener and bitrate lines. With no data, only the item's
     * title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final DialogResult info) {
        // These are cleared before the post, so a cancel of the waiting dialog that comes in
        // meanwhile finds no task and leaves the dialog to be removed below.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The handler is a field created with the activity, so the dialog calls run on the
            // main thread even when this method is reached from a background task's result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached waiting dialog, so the next
                    // showDialog(WAITING_DIALOG) builds it again and onPrepareDialog starts a new
                    // lookup.
                    removeDialog(WAITING_DIALOG);

                    // The != compares references, so only the very object returned by
                    // DialogResult.empty() counts as no data.
                    if (info != null && info != DialogResult.empty()) {
                        final String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" with song title "Now" gives "Radio", two
                        // line separators, then "Now". An empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // A non-zero status picks the online string, and each following line
                        // formats the current and unique listeners, the peak, the maximum and the
                        // bitrate into its own resource string.
                        trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their sections stay hidden; only the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    Audio584709.this.showingTrackInfo = true;

                    showDialog(INFO_DIALOG);

                    canQueryStream(item.uri);
                }
            });
        }
    }

    /**
     * Root of the inflated info layout. It is created in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * Last real colour from onToolbarSwatchReady, used as the background of the controls strip.
     */
    private int toolbarColor;
    /**
     * True when the track list must go through the playlist manager. It decides whether onStop
     * saves the list and whether onRestart reloads or expands it, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker reports the "material" theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * In-process broadcast bus used for all three receivers. It is set in onCreate, before onStart
     * registers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. If a key is changed on one side
     * only, getBoolean restores false and getString restores null.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request to start the list at track 0 once both the list and the service are ready.
     * refreshList or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item while it is in the menu. It is null before the menu is built and
     * when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh item in the menu. refreshPending records a spinner request
     * made while the item did not exist yet, and onCreateOptionsMenu replays it.
     */
    private boolean refreshPending, refreshNeeded;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * object, so that both sides share one instance.
     */
    private Playlist playlist;

    /**
     * A null URL, or the one recorded as having failed before, is not queried; any other URL is.
     */
    private boolean canQueryStream(String url) {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the pending pair and, on OK, opens
     * the system screen for changing this package's settings with request code 50.
     * onActivityResult then checks the permission again and continues into
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        this.requestCode = requestCode;
        this.pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI opens the settings page for this one app rather
                            // than the list of all apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio584709.this.requestCode = -1;
                            Audio584709.this.pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio584709.this.requestCode = -1;
                    Audio584709.this.pendingTrack = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * if the service is already playing the same playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a list to hand over, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // Index work is skipped when the service's list equals the activity's list. Both
                // callers pass the playlist field itself, so playlist and newPlaylist are the same
                // object here.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service working on an unrelated list keeps it: the method returns before
                    // setPlaylist.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only if the item at it is the one the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by its URI.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, so savePlaybackState stores
                // the state the service is really in.
                newPlaylist.playerState = audioService.getState();
            }

            // errorCount is reset on every hand-over, as at the other setPlaylist calls in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio584709.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for active and inactive icons. applyThemeColor recomputes both, and the shuffle and
     * repeat indicators read them.
     */
    private int defaultTint = 0xdfffffff;
    private int selectedTint = 0xdfffffff;

    /**
     * Changes all the UI colors based on the current theme
     */
    private void applyThemeColor(int currentIconColor) {
        // A value of -1 means no colour was supplied. The default tint is then taken from the
        // toolbar theme's text colour and turned into an icon colour. Without that theme
        // attribute, defaultTint keeps its previous value.
        if (currentIconColor == -1) {
            int themeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));

                defaultTint = ThemeUtils.toIconColor(defaultTint);
            }
        } else {
            defaultTint = currentIconColor;
        }

        // selectedTint starts equal to defaultTint and changes to the theme's inactive colour only
        // when a toolbar theme exists, so without one both tints are the same.
        selectedTint = defaultTint;

        int themeAttr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));

            selectedTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeAttr), defaultTint);
        }

        // Each view is looked up and tinted only if present, so layouts without some controls
        // still work. Transport icons and time labels get defaultTint; the shuffle and repeat
        // indicators get selectedTint until their update methods run.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(defaultTint);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(defaultTint);
        }
    }

    /**
     * The checks run in order: external storage is mounted, a playlist exists, the track index is
     * valid, the track is not a live stream, and a ringtone also needs a phone radio. Each failure
     * shows its own toast and stops. SetRingtoneService does the work, receiving the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem selectedItem = null;

            if (playlist.isValidIndex(track)) {
                selectedItem = playlist.getItem(track);
            }

            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream is refused with a message that names the sound type through
            // getSoundTypeName.
            if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
            // devices without a phone.
            if (!isPhoneCapable()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached on first use, and a missing view turns the call into a no-op.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The list's current index is set first, then the item is read through the adapter. Without an
     * adapter item or a bound service no command is sent.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            // Before the play command the service gets this activity's list, a zeroed error count
            // and auto resume turned off, so the TRACK_INDEX extra refers to positions in this
            // list.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", track);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // When not yet bound, a bind is added so that onServiceConnected refreshes the
            // controls. When already bound, they are refreshed here directly.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshServiceState();
            }
        }
    }

    /**
     * serviceBound and cacheBound are set in the connection callbacks. bindingInProgress covers
     * the gap between bindService and onServiceConnected, so onStart does not bind twice and
     * onStop still unbinds.
     */
    private boolean serviceBound, cacheBound;
    private boolean bindingInProgress = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheBinder;

    /**
     * Switches for the context-menu actions. The menu offers, and onContextItemSelected performs,
     * the ringtone, notification, alarm and share actions only when their switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Same lazy lookup and no-op rule as setTotalTimeText, for the current-position label.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Lower-cases the fixed word "Audio" and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * Views cached on first lookup. onStop sets titleView and seekBar to null so they are looked
     * up again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Phase of the paused-time blink. Starting from false, the first tick hides the current time
     * and sets the flag to true, and the next tick shows the time again.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread. showTrackInfo and the error tasks post their
     * UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the visibility of the current-time label, but only once that view has been
     * found; startBlink and stopBlink drive the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label. While the service is still
     * playing, it schedules itself again 1000 ms later on the seek bar's queue; once playback
     * stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none, and the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and save it afterwards
     */
    private void expandPlaylist() {
        // The new playlist goes to the manager through its static setter, and the expanded one
        // comes back through Audio584709_PlaylistManager.getCurrentPlaylist in PlaylistManagerReceiver.
        // The refresh spinner started here is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent expandIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio584709_PlaylistManager.class);
        // The seed list gets the same key and the stored shuffle and repeat modes as the list
        // built in onCreate. Its tracks are described by the four resource arrays passed in the
        // intent.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.path = PLAYLIST_KEY;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playbackOrder = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();

        Audio584709_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584709_track_files);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584709_track_titles);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584709_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584709_track_types);
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584709_playlist.json");
        // SAVE_AFTER_EXPANDING goes with the same JSON file name that loadPlaylist reads, so an
        // expanded list can be loaded on a later start.
        expandIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Either sets the list adapter for the first time, or refreshes it with the new data
     */
    private void refreshList() {
        // Without the RecyclerView there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity and the list. Later calls keep the
        // adapter and only swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584709));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row saved by savePlaybackState in the activity's own
        // preferences, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both a list and a bound service. If either is missing, the request stays
        // set and onServiceConnected acts on it instead.
        if (playlist != null && audioService != null) {
            // An explicit track from the AutoPlayTrack extra wins over autoPlayPending. Example:
            // AutoPlayTrack 3 with a stopped service plays track 3, while a service playing
            // another list leaves it alone. Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // There's (a) no player, or (b) a player that's paused, but it's
                    // not playing the current playlist, so start this playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // There's (a) no player, or (b) a player that's paused, but it's
                    // not playing the current playlist, so start this playlist
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items built in onCreateTrackContextMenu carry the track position as item id and the
        // action as group id. Example: long-pressing row 4 and picking the alarm entry gives item
        // id 4 and group ALARM (3). An id of -1 is not a track and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int contextItemMenuType = item.getGroupId();

        switch (contextItemMenuType) {
            // Track info only records the item and shows WAITING_DIALOG; onPrepareDialog then
            // starts the lookup.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        pendingItem = selectedItem;

                        showDialog(WAITING_DIALOG);
                    }
                }
                return true;

            case PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    // The play command is wrapped in a PendingIntent and given to the cache
                    // service together with the download request and an AUTOPLAY flag, so the
                    // cache service decides when playback starts. A second PendingIntent reloads
                    // the saved list.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Both request codes come from IdGenerator.next. The system treats
                        // PendingIntents with equal intents and equal request codes as the same
                        // one.
                        int seq = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio584709_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio584709_PlaylistManager.createLoadIntent(this, "Audio584709_playlist.json");
                        playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, seq, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams are downloaded; other
                    // items are ignored without a message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Removes the cached copy of the row's URI, either through the bound service or
            // through a DELETE intent.
            case DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selectedItem.uri);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Needs a bound cache service; the download for the row's URI is cancelled.
            case SYNC:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case START_PLAYLIST:
            case PLAY_TRACK:
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is playing from this same list; any
            // other row does nothing.
            case PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewind seeks the player to 0 when the row is the one playing. Whenever the cache
            // service is bound, the stored progress for the row's URI is reset as well, and the
            // rows are redrawn once either step ran.
            case REW:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // On API 23 and up the sound actions first need permission to change system settings.
            // With it they go straight to the storage step; without it they open the settings
            // screen and resume in onActivityResult.
            case RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                break;

            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, position);
                    }
                }
                break;

            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ALARM, position);
                    }
                }
                break;

            // Shares the track's text, or the app-label text when buildListeningText returns
            // empty, through a plain-text ACTION_SEND chooser.
            case SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppColors.getLabel(this, appLabelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returning true tells the framework the item was consumed.
        return true;
    }

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;

    /**
     * Named preferences file read and written by the shuffle and repeat mode methods. It is
     * separate from getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for a
     * stored name no constant has. The fallbacks to the list, the service and OFF apply only when
     * prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String orderStr = prefs.getString(PLAYLIST_MODE,
                Playlist.PlaybackOrder.SEQUENTIAL.name());

            order = Playlist.PlaybackOrder.valueOf(orderStr);
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Skipped entirely without a layout manager. It saves the first fully visible row, with
     * NO_POSITION (-1) turned into 0, and, when there is a list, its player state name and current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(RESTORE_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs this activity's list. It does not check whether audio
     * is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 this permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with defaultTint. SEQUENTIAL and any other
     * value set the shuffle icon with selectedTint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's list and to the service's list, updates the icon, stores
     * the choice in getPrefs and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;

            // The service list is reshuffled only when there is no activity list or when
            // hasSameOrder reports that the two orders differ.
            if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon with selectedTint, ONE_TRACK uses the repeat-one icon with
     * defaultTint, and ALL_TRACKS uses the plain icon, ending with defaultTint because its second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the list, updates the icon, stores the name in getPrefs
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the list or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Both buttons share positiveButtonListener, which tells them apart by its which argument.
     * Back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Example: playing is true but the service plays
     * another list, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getCachePath(filename)).exists();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar and labels match the service
            // before the lists are reconciled.
            refreshServiceState();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();

                // If the service already has a non-empty list that isSameAs ours, the activity
                // adopts that object so index and state changes are seen by both. If the service
                // list is missing or empty, ours is handed over.
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto play that refreshList could not run because no service was bound
                // is started here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // As soon as the cache service connects, it is given two cache file names through
            // setCurrentFile and scheduleMerge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio584709_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheBinder = null;
        }
    };

    /**
     * We got a broadcast from the audio service, so fix the UI to reflect the new state
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the audio service's broadcasts by updating the controls strip and the
            // rows.
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so playback started from another screen
            // does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
                intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact PlayerState name; a null extra
                // throws NullPointerException and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshServiceState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row can show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text arriving while the player is stopped
                // is blanked unless no_track is already shown, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
                return;
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Brings the whole controls strip in line with the service. Without a service, or with one on
     * another list, it resets to a disabled bar, 0:00 labels, the no-track title and no blink.
     */
    private void refreshServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Duration and position are read only once the player is prepared; before that the bar
            // stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, nothing was set, or no_track
                // is showing, so a title such as an error message survives a refresh.
                if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second progress chain while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener in place of the old one. Only user drags seek, and
            // only while the service plays this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is put in the manager's static holder before the SAVE intent is started, so the
     * manager has it when it handles the save.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.action.SAVE",
            null, this, Audio584709_PlaylistManager.class);

        playlistSaveIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584709_playlist.json");
        Audio584709_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistSaveIntent);
    }

    /**
     * Starts the blink whenever a timer exists, even if the time view has not been found yet.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Requires both the timer and the view. Stopping also sets the time label back to visible, so
     * a blink that ends mid-cycle does not leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs each list the playlist manager finishes and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, since isSameAs compares against the old
                // list. A service with no playlist counts as current.
                boolean isCurrent = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder playbackOrder = loadShuffleMode();

                // The loaded list is read from the manager's static holder, not from the intent.
                Playlist loadedPlaylist = Audio584709_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // The steps run in order: reconcile with the service, show the list, redraw
                    // the indicators, save the list, then hand it to the service if the service
                    // was on this list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saving right away also sets the manager's static holder to this list.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshServiceState();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
                return;
            }

            // No saved list was loaded, so it is built again from the resource arrays.
            if ("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED but without saving, since the expand request asked the
            // manager to save. The spinner stops even when no list came back.
            if ("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaybackOrder playbackOrder = loadShuffleMode();
                final Playlist loadedPlaylist = Audio584709_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Listens for the ringtone service's result actions; both are accepted and return without
     * changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private static final String PLAYLIST_KEY = "Audio584709/playlist_1023658_845013_584709";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the menu item exists, its action view becomes the spinner layout. Otherwise
     * refreshPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a later menu build does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshPending = false;
    }

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted and a request is pending, the storage step runs with the saved
        // code and track. Otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrack != -1) {
                    requestStoragePermission(this.requestCode, pendingTrack);
                }
            } else {
                this.requestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no list.
                playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, skipping is done by the service. Otherwise only
            // the local current index moves, and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from preferences, so the toggle follows whatever was stored
            // last.
            if (loadShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // showing a toast for each change.
            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584709_activity_title);

        // The controls layout is put into the stub at runtime. If inflating gives nothing, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The recycler view is used without a null check, so audio_main must contain it.
        // setHasFixedSize lets RecyclerView skip resizing itself when the rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet resolved.
        if (appLabelResId == -1) {
            appLabelResId = AppColors.getLabelResId(this);
        }

        boolean restoringDialog;

        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringDialog;
            lastBadStreamUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pending lookup also counts as restoring a dialog, so loadPlaylist is given a
            // maximum age of 0 instead of a day.
            if (pendingItem != null) {
                restoringDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the list and the service are ready; it is
            // -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is not loading: decide once whether the track list must be expanded. Expandable
        // lists load from their file; the rest are built here from the resource arrays and shown
        // at once.
        if (!Audio584709_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584709_track_types, R.array.Audio584709_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload a playlist older than a day, unless a track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with no manager round trip and no refresh item.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = PLAYLIST_KEY;

                Playlist.Builder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio584709_track_files,
                    R.array.Audio584709_track_titles, R.array.Audio584709_track_descriptions,
                    R.array.Audio584709_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is loading: on a fresh start the flags are worked out again; on recreation the
            // restored ones are kept.
            if (savedInstanceState == null) {
                // The chained assignment gives refreshNeeded and playlistExpandable the same
                // value.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio584709_track_types,
                    R.array.Audio584709_track_files);
            }

            // Resumes the spinner for an expansion that is already running.
            if (Audio584709_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept, or -1 stays if the display is unavailable.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the worker thread, and after a cancel AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The superclass calls this to set the layout, which must also hold the music_controls stub
     * and the ad layout looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584709_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is pinned to the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item exists only for lists that need the manager. A spinner requested before
        // the menu existed is started here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // The scroll position and player state are saved before expansion replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.share:
                String listeningText = "";

                // With a prepared player, the now-playing text plus the current item's shareable
                // URI is shared. Otherwise the text is built from the list's current item, and if
                // both give nothing, the app label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppColors.getLabel(this, appLabelResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

                startActivity(share);

                break;

            // handled is set to false so the superclass also gets the item, and its return value
            // decides the result.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a list; without one, the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the submenu entry that matches the stored mode is checked. Any
        // order other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.PlaybackOrder shufflePlaylistMode = loadShuffleMode();

                MenuItem menuToCheck = null;

                if (shufflePlaylistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    menuToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuToCheck != null) {
                    menuToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Starts at off, so any mode other than ALL_TRACKS or ONE_TRACK checks the off
                // entry.
                int menuToCheck = R.id.repeat_mode_off;

                if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    menuToCheck = R.id.repeat_mode_all;
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    menuToCheck = R.id.repeat_mode_single;
                }

                MenuItem menuItem = repeatSubMenu.findItem(menuToCheck);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * RINGTONE, NOTIFICATION and ALARM are the request codes used in requestStoragePermission.
     * An empty grantResults, as when the request is interrupted, counts
     * as a denial. Both pending fields are cleared whatever the outcome, also for codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // Only the first result is read, since a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        pendingTrack = -1;
    }

    /**
     * LIST_INDEX, RESTORE_STATE and CURRENT_TRACK live in the activity's own preferences;
     * REPEAT_MODE and PLAYLIST_MODE live in the named file from getPrefs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String RESTORE_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    @Override
    protected void onPause() {
        super.onPause();

        // Position and state are saved on every pause, so they are current even if the process is
        // then killed.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        // Each id is created once until removeDialog discards it, while onPrepareDialog runs
        // before every show.
        switch (id) {
            case INFO_DIALOG:
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing by OK or by cancel clears the flag, so the dialog is not
                            // shown again after recreation.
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

                break;

            case WAITING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next request builds it
                // again. With no task running, the cancel has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(WAITING_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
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
            case INFO_DIALOG:
                // Each section has a heading, a divider and a text. All three are shown when their
                // field has text; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // scrollTo is posted so it runs after the dialog is laid out; before
                            // layout, the scroll range is still zero.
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
                break;

            case WAITING_DIALOG:
                // Every show of the waiting dialog starts one lookup for pendingItem, and its
                // result goes to a listener or callback created for that item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL failed before skips the network and shows the
                        // dialog without stream data. A bad status page here records the URL so the
                        // next request does the same.
                        if (canQueryStream(item.uri)) {
                            pendingItem = item;

                            MetadataLoadTask.Listener radioHandler = new Audio584709_TrackInfoListener(this, item);

                            RadioMetadataTask radioTask = new RadioMetadataTask(radioHandler);
                            metadataTask = radioTask;

                            radioTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DialogResult.empty());
                        }

                        break;
                    }

                    // Other items: assets are read from the packaged assets, and any other URI
                    // goes through CacheCheckTask. Both report to the same result callback.
                    pendingItem = item;

                    ResultCallback progressHandler = new Audio584709_TrackInfoResultCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(progressHandler);
                        metadataTask = assetTask;

                        try {
                            String fileUri = item.uri;

                            // playlist is null while a restored lookup waits for the list to load.
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null
                            // or empty folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }

                            // openFd throws an IOException for a missing asset and for a
                            // compressed one, which lands in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(fileUri);

                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the request is dropped, WAITING_DIALOG is removed and the
                            // user is told the track info could not be got.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio584709_TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        CacheCheckTask cacheTask = new CacheCheckTask(progressHandler);
                        metadataTask = cacheTask;

                        cacheTask.execute(new String[]{item.uri});
                    }

                    break;
                }

                // No pending item: WAITING_DIALOG is removed and the failure is reported.
                if (handler != null) {
                    handler.post(new Audio584709_TrackInfoErrorTask(this));
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here. After an EXPANDED status the list is expanded
        // again; after SAVED it is reloaded if older than a day (24 × 60 × 60 × 1000 = 86400000
        // ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio584709_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup is running. The scroll offset is saved only
        // while the info dialog shows and its view exists; otherwise onCreate reads 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadStreamUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. BIND_AUTO_CREATE creates the service if needed, and the
        // bind intent carries the START action and PLAYER_TYPE 0.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are set to null in onStop, so each start registers new ones with the same
        // filters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev845013.app1023658.Audio584709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // With no service connected, this resets the controls; onServiceConnected refreshes them
        // again once the bind completes.
        refreshServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again when the service connects on the next start.
        stopBlink();

        // The expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio584709_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound, or while a bind is still pending, and then clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and looked up again when next needed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onDelayedAdLoad() {
        // Once the superclass reports a delayed ad load, the banner is loaded into the same layout
        // used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour. The controls background is set only for a real colour, while
        // the text colour, even -1, always goes to applyThemeColor.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Brings the cache state of every track in the playlist in line with the files
     * on disk and with what the player is doing
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose list, services and views the task reads directly from its background
         * thread.
         */
        Audio584709 owner;

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean listChanged = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean settingsAllowSaveListened = NetworkUtils.canUseCache();
                boolean settingsAllowDownloadNewTracks = NetworkUtils.isDownloadAllowed();

                // With a service, every row's cached flag and its download and play states are
                // reconciled. Without one, only the cached flag is reconciled.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrackItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrackItem);

                            if (owner.audioCacheService.isAvailable(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                // A cached entry whose file is gone, or that settings no longer
                                // allow to keep, is marked not downloaded. A DOWNLOADED entry not
                                // yet marked cached becomes cached when its file exists and
                                // settings allow it, and goes back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(settingsAllowSaveListened && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(trackUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (settingsAllowSaveListened && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                // QUEUED rows start downloading when settings allow new downloads.
                                // PLAYING or STREAMING rows that are not the service's current
                                // track become STOPPED.
                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                if (settingsAllowDownloadNewTracks && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the row is
                            // skipped with continue.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(trackUri, playState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and downloaded flags are brought in line
                    // with the files; play states are left alone.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (owner.audioCacheService.isAvailable(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.cached) {
                                    if (settingsAllowSaveListened && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemDownloaded(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (settingsAllowSaveListened && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean listChanged) {
            // A cancelled task does not redraw.
            if (!isCancelled() && listChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; a tap plays the row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu. Each entry uses its action constant as group id and the
        // position as item id, which onContextItemSelected decodes. The ringtone entry also
        // requires a phone radio.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem thisTrack = playlist.getItem(position);

        if (thisTrack != null) {
            menu.setHeaderTitle(thisTrack.title);

            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * PHONE_TYPE_NONE means there is no telephony radio. Without a TelephonyManager, the device is
     * treated as phone capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }
}
