/*
 * Runs a playlist screen with a playback bar. The list is shown in a RecyclerView, while playback
 * happens in a bound AudioService, and this activity keeps the two in step. The Playlist object is
 * shared state. It is either built here from resource arrays, or loaded, expanded and saved
 * through Audio584704_PlaylistManager, whose results come back as local broadcasts. It is handed
 * to the service whenever playback starts or a new list arrives, and service state flows back
 * through AudioServiceReceiver and the progress runnable to the seek bar, title, buttons and
 * blinking time label. onCreate builds or requests the list, onStart binds the service and
 * registers receivers, and onStop saves, unbinds and unregisters them.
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
 * This activity is the click listener for the control bar and also the selection and context-menu
 * listener passed to PlaylistAdapter. Taps on controls, on rows and long presses on rows therefore
 * all land in methods of this class.
 */
public class Audio584704 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One static instance shared by every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	
	/**
	 * Each constant is a context-menu group id that onContextItemSelected decodes. For the three
	 * sound types it is also the request code passed to ActivityCompat.requestPermissions and
	 * matched in onRequestPermissionsResult, so the values must stay distinct from each other and
	 * from PERMISSION_REQUEST_WRITE_SETTINGS. onCreateTrackContextMenu adds only the track info,
	 * ringtone, notification, alarm and share groups.
	 */
	private final static int CONTEXT_MENU_SET_RINGTONE                  = 1;
	private final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND        = 2;
	private final static int CONTEXT_MENU_SET_ALARM_SOUND               = 3;
	private final static int CONTEXT_MENU_SHARE                         = 4;
	private final static int CONTEXT_MENU_TRACK_INFO                    = 6;
	private final static int CONTEXT_MENU_PLAY                          = 11;
	private final static int CONTEXT_MENU_DOWNLOAD                      = 12;
	private final static int CONTEXT_MENU_STOP_DOWNLOAD                 = 13;
	private final static int CONTEXT_MENU_SELECT                        = 14;
	private final static int CONTEXT_MENU_PLAY_THIS_TRACK               = 15;
	private final static int CONTEXT_MENU_PAUSE_PLAYBACK                = 16;
	private final static int CONTEXT_MENU_STOP_PLAYBACK                 = 17;
	private final static int CONTEXT_MENU_SEEK_TO_START                 = 18;
	private final static int CONTEXT_MENU_DELETE                        = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS          = 50;

	/**
	 * Toolbar swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Handlers compare
	 * it with the no_track string before overwriting, and it survives recreation under the
	 * StatusText key.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so it can outlive a
	 * disconnect; every use must allow null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound and cacheService come from cacheConnection. While cacheService is null, the cache
	 * menu actions send intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track-info dialog (id 2), inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog content. fillTrackInfo writes these fields, onPrepareDialog shows each
	 * non-empty one, and onSaveInstanceState stores them so a recreated activity redraws the same
	 * dialog. trackInfoScrollY is the dialog's vertical scroll offset in pixels.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable so a recreated activity still knows the item, and it is cleared once a result is
	 * shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch started by onPrepareDialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	MetadataLoadTask trackInfoTask;
	/**
	 * A live-stream URI for which canQueryStream returns false. It is volatile so a write from
	 * another thread is visible on the UI thread, and it is saved across recreation.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the track resources need the playlist manager. It selects the load path in
	 * onCreate and makes onRestart and onStop reconcile and save through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; onCreate resets it to
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only when refreshNeeded. Its action view is swapped for a progress
	 * layout while the manager expands the list.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a progress spinner was requested before the refresh item existed;
	 * onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; it is set only for lists that go through the
	 * playlist manager.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is on screen. It is restored from saved state, so during
	 * recreation loadPlaylist gets a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * List shown by the adapter; after onServiceConnected it may be the very object the service
	 * plays.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheBinder;

	// player controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar so the
	 * next lookup finds the current layout's views.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves it through AppColors; it is then passed back to AppColors.getLabel
	 * for the fallback share text.
	 */
	int appLabelResId = -1;
	/**
	 * Pending sound request carried across the permission dialogs and the settings screen: the
	 * menu group id and the track position, with -1 meaning nothing is pending. Negative dialog
	 * answers, the permission result and a missing settings grant all reset both values.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	// active/disabled icon color, used for all icons
	private int activeIconColor = 0xdfffffff;
	/**
	 * Both colors are overwritten by applyThemeColors, which runs in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * serviceBound is set when playerConnection connects, and serviceBinding as soon as
	 * bindService is called. onStart binds only when both are false; onStop unbinds when either is
	 * true and then resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// playlist options
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	/**
	 * Keeps the share item in the options menu as an always-visible action.
	 */
	private boolean showShareMenu = true;

	/**
	 * Visibility that the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so it posts to the main thread; dialog work coming from
	 * metadata callbacks goes through it.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * by onServiceConnected or refreshPlaylistView, whichever first has both the playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the service's list with this one, runs
	 * any pending autoplay, and brings the player bar and mode icons up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder or the cast throws; the null checks below cover a
			// null reference coming from it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// make sure we're in the right state when we reconnect after orientation change
			updatePlayerUi();

			// Resumes the paused-time blink for this list after rebinding, for example after a
			// rotation.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// bring AudioService up to date with any playlist changes that might have been made while
			// detached from the UI
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// There are three outcomes. If the service has a non-empty list that isSameAs
				// ours, we adopt its instance, so both sides share one current index and state. If
				// the service has no list or an empty one, it gets ours. If it holds a different
				// non-empty list, that list is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						
						// sync with adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				
				// might have gotten autoplay request while waiting for AudioService binding
				if (autoPlayTrack >= 0) {
					// An explicit track wins over the generic autoplay, and each wait is cleared
					// once handled. If playlist is still null, both stay set for
					// refreshPlaylistView.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons come from saved preferences, so they are refreshed even when no playlist is
			// present.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires a ServiceBinder. The cache service is then pointed at
			// audio_cache.dat and told to merge Audio584704_cache.dat, using these literal file
			// names.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.scheduleMerge("Audio584704_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheBinder = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible. stopBlinking stops
	 * it with the label visible. It is started while this list is paused in the service.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Applies the visibility chosen on the previous tick, then flips the flag, so the
				// label alternates between visible and invisible at the timer's period.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Mirrors the service's position into the seek bar and time label, then reposts itself after
	 * 1000 ms while the service reports playing. The chain therefore ends on its own at pause or
	 * stop. updatePlayerUi is what starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int curPos = audioService.getCurrentPosition();
				// -1 is the service's no-position value; in that case the label reads 0:00.
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					setCurrentTime(TimeFormatter.format(curPos));
				}
				else {
					seekBar.setProgress(curPos);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds "Title (Artist, Album, Year)", skipping missing parts and dropping the parentheses
	 * when all three are missing. For example, title "Song", artist "Band" and year "1999" give
	 * "Song (Band, 1999)". Links get their URI appended after a space, and an item without a title
	 * falls back to its URI. The result is wrapped in the listening_to string; an empty track text
	 * gives "", so callers name the app instead.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo = title + " (";

					if (haveArtist) {
						trackInfo += artist;
						if (haveAlbum)
							trackInfo += ", " + album;
						if (haveYear)
							trackInfo += ", " + year;
					}
					else if (haveAlbum) {
						trackInfo += album;
						if (haveYear)
							trackInfo += ", " + year;
					}
					else if (haveYear)
						trackInfo += year;
					trackInfo += ")";
				}
				else
					trackInfo = title;

				if (item.hasShareableUri()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackInfo = item.uri;
			}
		}

		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	/**
	 * Runs a ringtone, notification or alarm request once external-storage write permission is
	 * granted. The request is saved in the pending fields first, because the system dialog answers
	 * later in onRequestPermissionsResult. If the permission is already granted, the request runs
	 * at once. If a rationale is needed, our confirm dialog comes first and OK then asks the
	 * system; otherwise the system is asked directly.
	 */
	private void requestRingtonePermission(int requestId, int trackIndex) {
		// command will run after the system dialog if the user allows the permission
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// first, prompt the user with a dialog explaining why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and Cancel share this listener. Only OK continues the
								// request; every other answer drops it.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the saved request code so
										// onRequestPermissionsResult can tell which sound type to
										// set.
										ActivityCompat.requestPermissions(
												Audio584704.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										return;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
				return;
			}
			
			// no explanation needed; request the permission
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestId);
			return;
		}
		
		// With the permission already granted, the menu group maps straight to a RingtoneManager
		// type; any other id does nothing.
		switch (requestId) {
			case CONTEXT_MENU_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		// done with these values once we've responded
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, accepting a cached copy up to
	 * maxAge milliseconds old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.action.LOAD",
										  null,
										  this,
										  Audio584704_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584704_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Fills the dialog fields from a metadata result. With a real result, the title gains two line
	 * breaks plus the stream's song title when one is present. A five-line block then shows status
	 * (online when status != 0), current and unique listeners, peak, maximum and bitrate. A null
	 * result, or the very object DialogResult.empty() returns (compared by reference), gives just
	 * the item title. Artist, album and year are always cleared, so onPrepareDialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem item, DialogResult result) {
		String shoutcastText;
		if (result != null && result != DialogResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + result.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(lineSep)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from metadata callbacks with the finished result. Clearing the task and pending item
	 * first stops onSaveInstanceState from saving a fetch that is over. The UI work is posted to
	 * the main thread, where the progress dialog is removed and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// fillTrackInfo must run before showDialog(2), because onPrepareDialog reads
					// the fields it writes. The scroll offset is reset so a new track opens at the
					// top.
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canQueryStream(item.uri);
				}
			});
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive color. SHUFFLE keeps the current
	 * drawable and uses the active color. Any other value falls back to the inactive look and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			int indicatorColor;
			
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = inactiveIconColor;
					break;
				case SHUFFLE:
					indicatorColor = activeIconColor;
					break;
				default:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleIndicatorButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to our list and to the service's list, then updates the icon. It stores
	 * the enum name under PLAYLIST_MODE, which getShuffleMode reads back with valueOf, and shows
	 * the message when one is given. Choosing SHUFFLE reshuffles our list every time.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String messageText) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			// don't scramble the service's list again if it already has the same order as ours
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playbackOrder);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				// commit writes synchronously, so getShuffleMode sees the new value on its next
				// call.
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	/**
	 * OFF shows the repeat icon as inactive, ONE_TRACK shows the repeat-one icon as active, and
	 * ALL_TRACKS shows the repeat icon as active. The tint that stays for these three comes from
	 * the setColorFilter call after the switch. Other values fall back to the inactive look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			int indicatorColor;
			
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicatorColor = activeIconColor;
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service and to our list, updates the icon, and stores the enum name
	 * under REPEAT_MODE for getRepeatMode. A null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}

	/**
	 * OK and Cancel both go to the same listener, which tells them apart by its which argument.
	 * Dismissing with back or an outside touch reaches only cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of the play and pause buttons. The flag is forced false when the service
	 * plays another list, so this screen shows play even while something else is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		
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
	 * False when no cache service is bound or no name is given; otherwise it checks for the file
	 * at the service's cache path for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A live-stream URI equal to lastBadStreamUrl skips the metadata fetch and shows the dialog with an
	 * empty result. Null never counts as new.
	 */
	private boolean canQueryStream(String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	/**
	 * From Android M, changing system sounds needs the WRITE_SETTINGS grant, which is given on a
	 * settings screen rather than in a runtime dialog. After the confirm dialog, OK opens that
	 * screen for this package. onActivityResult then checks the grant and continues the saved
	 * request into requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								return;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	// make sure the service playlist is updated with a newly loaded or expanded list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded or expanded list to the service while keeping the service's place
		// in it. If the service's list isEqualTo the current field, the index is left alone.
		// Otherwise the new list must be isSameAs the service's list, or the method returns and
		// the service keeps its own. Both callers assign the new list to playlist before calling.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is playing. Otherwise that item is searched for in the new list, first as an
					// object and then by URI. Example: index 3 holds a different item than the one
					// playing, and the playing item sits at 5 in the new list, so the new list's
					// current index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// service's playlist index doesn't match its item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// -1 or any other invalid index leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's player state, so rows draw the right playing or
				// paused look.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch text color was supplied. The active color then comes from the toolbar
	 * theme's text color, or stays as it was when there is no toolbar theme. The inactive color is
	 * derived from the active one, so it must be computed second. Controls and time labels get the
	 * active color, and the shuffle and repeat indicators get the inactive one until
	 * updateModeIcons recolors them.
	 */
	private void applyThemeColors(int swatchTextColor) {
		// get active icon color from the toolbar theme unless a swatch text color was supplied
		if (swatchTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeIconColor = swatchTextColor;
			}
		}
		else
			activeIconColor = swatchTextColor;

		inactiveIconColor = activeIconColor;

		int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeIconColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeIconColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeIconColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeIconColor);
	}

	/**
	 * Validates before delegating: external storage must be mounted, a playlist must exist with an
	 * item at a valid position, the item must not be a live stream, and the ringtone type needs
	 * telephony. Each failure shows a long toast and stops. On success, SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type. The type must be one of the
	 * three RingtoneManager constants, since getRingtoneTypeName throws on any other.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)
								 ? playlist.getItem(position)
								 : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getRingtoneTypeName(ringtoneType)),
									   Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								   R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this,
							   R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this,
						   R.string.error_no_playlist,
						   Toast.LENGTH_LONG)
					.show();
			return;
		}
		Toast.makeText(this,
					   getString(R.string.unable_to_set_no_external_storage,
								 getRingtoneTypeName(ringtoneType)),
					   Toast.LENGTH_LONG)
				.show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Marks the position as current, then starts playback only when the adapter has an item there
	 * and the service exists; otherwise only the current index changes. recyclerView must already
	 * be set. The service gets our list and a play intent carrying the index. When not yet bound,
	 * the same intent is used to bind, and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
			startService(intent);

			// reset text view reference so subsequent updates refer to the proper instance
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Returns audio_event: the literal Audio lowercased, followed by an underscore and event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + '_' + "event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is absent, so later comparisons and saved state see
	 * the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four track resource arrays and to
	 * save it afterwards. Before the intent is sent, a fresh empty list carrying the current
	 * shuffle and repeat modes and this class name is placed in the manager. The result arrives as
	 * PLAYLIST_EXPANDED. The refresh spinner starts now, or is deferred until the menu exists.
	 */
	private void expandPlaylist() {
		// fire request to expander service
		Intent serviceIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.action.EXPAND",
										  null,
										  getApplicationContext(),
										  Audio584704_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio584704/playlist_1023658_845013_584704";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio584704_PlaylistManager.setCurrentPlaylist(builder.build());
		
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584704_track_files);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584704_track_titles);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584704_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584704_track_types);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584704_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * Attaches the list to the adapter, creating the adapter on first use. It then scrolls back to
	 * the row saved by savePlaylistState and handles any deferred autoplay once both the list and
	 * the service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio584704));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// restore last view position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int selection = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(selection);
		}

		// handle an autoplay request that couldn't be processed before the playlist was loaded
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay runs when the service is stopped, or when
				// it is paused on another list. Example: being paused on this same list, or
				// playing anything, means no autoplay. The request is dropped either way.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(0);
			}
			// Reached after either branch, so both autoplay requests are consumed once the service
			// is known.
			autoPlayPending = false;
		}
	}

	/**
	 * Shared preference file that holds REPEAT_MODE and PLAYLIST_MODE as enum names.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With a prefs object, the stored name is parsed, defaulting to OFF when the key is missing;
	 * valueOf throws if the stored text names no constant. The playlist, service and OFF fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		
		if (repeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Follows the same rules as getRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		else
			shuffleMode = null;
		
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.playbackOrder;
			if (audioService != null)
				return audioService.getPlaybackOrder();
			shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible and -1 comes back.
	 * It also stores the player state name and current index when a list exists. Nothing is saved
	 * without a layout manager.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True when the service's list isSameAs ours. Most player-bar updates, and every broadcast
	 * AudioServiceReceiver handles, are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android M the app holds this permission without asking, so only newer versions check
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the refresh item is available, its action view becomes the progress layout and the flag
	 * clears. Without it, the flag stays set so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshProgress() {
		boolean needInit;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			needInit = false;
		}
		else
			needInit = true;
		
		refreshInProgress = needInit;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Restores the refresh icon and cancels any deferred spinner start.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		
		refreshInProgress = false;
	}

	/**
	 * Rebuilds the player bar from the service. The seek bar is looked up anew each time because
	 * onStop drops it; without one, nothing is updated. For our list, the bar is enabled; once the
	 * service is prepared, the max, title, position and total time come from it, the progress
	 * runnable starts while playing, and a seek listener is set. In every other case the bar is
	 * disabled and zeroed, titled no_track, the blink is stopped and the rows redraw.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				
				// if name is showing "No track", it was a previously selected but non-playing track
				if (trackTitleView == null ||
					statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				
				int curPos = audioService.getCurrentPosition();
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					setCurrentTime(TimeFormatter.format(curPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int total = audioService.getDuration();
				// -1 means no duration is known; the label then shows 0:00.
				setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);
			
			// A new listener replaces the old one on each call. Only user drags act on it. The
			// service seeks only while it still plays our list, and the label follows the thumb
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		
		updatePlayPauseButtons(false);

		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		
		// tell list to redraw in case items were selected from a different playlist
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Publishes our list to the manager and asks it to write the JSON file; a PLAYLIST_SAVED
	 * broadcast reports completion.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.action.SAVE",
										  null,
										  this,
										  Audio584704_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584704_playlist.json");
		Audio584704_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Leaves the label visible, so stopping during the invisible phase does not hide the time.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons follow the saved preferences, not the playlist fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry carries the action constant as its group id and the track position as its item
	 * id, and onContextItemSelected reads both back. Nothing is added when there is no playlist or
	 * the position is invalid. The track info entry needs a non-null item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO,                               // group
						 position,                                  			// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// don't add ringtone option if device doesn't have telephony capabilities
			if (showRingtoneAction && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE,                             // group
						 position,                              				// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND,                   // group
						 position,                              				// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {				
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND,                          // group
						 position,                              				// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(CONTEXT_MENU_SHARE,                                    // group
						 position,                              				// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584704_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * True only when the theme checker reports the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen: if the grant is now present and a request is
	 * pending, the flow moves on to the storage permission step; otherwise the request is dropped.
	 * Every result still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * With the service present, play hands it our list and starts the current index, or 0 without
	 * a list. Previous and next go to the service only while it plays our list; otherwise they
	 * move our list's index and redraw, which changes the highlighted row without playing. Shuffle
	 * toggles between two orders, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	}

	/**
	 * Decodes entries built by onCreateTrackContextMenu: the group id is the action and the item
	 * id is the track position. Item id -1 belongs to other menus and goes to super. Most branches
	 * return true directly; only the play-after-download, select and play-this-track branches
	 * break out to the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		// Track info only records the item and shows progress dialog 3; onPrepareDialog then
		// starts the fetch.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;	// needed to make progress dialog work
					showDialog(3);
				}
			}
			return true;
		}
		
		switch (groupId) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (showRingtoneAction) {
					// There are two permission steps: the system write-settings grant first when
					// it is missing, then external storage. Both carry the same group id and
					// position.
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
				}
				return true;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (showNotificationAction) {
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
				}
				return true;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (showAlarmAction) {
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
				}
				return true;
			case CONTEXT_MENU_SHARE:
				if (showShareAction) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item that yields no text falls back to a line naming the app.
							String trackInfo = buildNowPlayingText(audioItem);
							if (trackInfo.length() == 0)
								trackInfo = getString(R.string.listening_to, AppColors.getLabel(this, appLabelResId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			case CONTEXT_MENU_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items qualify. The play intent is wrapped in a
					// PendingIntent so it can fire after the download finishes. A fresh
					// IdGenerator request code keeps it from replacing another outstanding
					// PendingIntent for AudioService, because request codes are part of
					// PendingIntent identity.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY",
													   null,
													   this,
													   AudioService.class);
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX",
								Audio584704_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", title);
						
						Intent loadIntent = Audio584704_PlaylistManager.createLoadIntent(this, "Audio584704_playlist.json");
						// A second PendingIntent, with its own request code, carries the manager's
						// load intent for this playlist's JSON file.
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						// sent by the cache service once the item is available
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
															   null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// only network URIs can be cached
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Uses the same direct-call-or-intent split as play, but with AUTOPLAY
						// false.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD",
														   null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_STOP_DOWNLOAD:
				// Needs the bound cache service; without it nothing is cancelled.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case CONTEXT_MENU_SELECT:
			case CONTEXT_MENU_PLAY_THIS_TRACK:
				playTrack(position);
				break;
			case CONTEXT_MENU_PAUSE_PLAYBACK:
				// Pause and stop act only on the track the service is currently playing from this
				// list.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case CONTEXT_MENU_STOP_PLAYBACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case CONTEXT_MENU_SEEK_TO_START:
				// For the current track, the service seeks to 0 and the cached progress is zeroed.
				// For any other track only the cached progress is zeroed, which needs the cache
				// service. Rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE",
														 null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Order matters here: the views and RecyclerView are set up before the list is built, because
	 * refreshPlaylistView needs them. Saved state is read before choosing how to load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio584704_activity_title);
		
		// Inflates the control bar into the stub; NO_ID leaves the inflated root's own id in
		// place.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		
		// set up player controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// Later methods call recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appLabelResId == -1)
        	appLabelResId = AppColors.getLabelResId(this);

		boolean restoringTrackInfo;
		// A restored pending item counts as restoring track info even if the dialog was not marked
		// as showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		
		// see if we were started with a track to autoplay
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch carries no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;
		
		// When the manager is not already busy, expandable track resources are loaded through it,
		// and plain resources are built here and shown at once. While a load is running, the
		// expandable flag is recomputed only on a fresh start, so a restored value stands. The
		// spinner shows if the manager is expanding.
		if (!Audio584704_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio584704_track_types,
					R.array.Audio584704_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; while the track-info dialog is shown or being restored,
				// the max age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio584704/playlist_1023658_845013_584704";
				Playlist.Builder resourceBuilder = builder.addTracks(this,
						R.array.Audio584704_track_files,
						R.array.Audio584704_track_titles,
						R.array.Audio584704_track_descriptions,
						R.array.Audio584704_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio584704_track_types,
						R.array.Audio584704_track_files);
			}
			if (Audio584704_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Make sure the volume controls behave as expected
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes icon colors from the toolbar theme; onToolbarSwatchReady applies the swatch
		// text color later.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs: 2 is the track-info dialog, built once and refilled by onPrepareDialog; 3
	 * is an indeterminate progress dialog shown while metadata loads.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:		// track info
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so the dialog is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:		// getting track info, can be cancelled
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a fetch runs. Removing dialog 3 makes the next
						// showDialog(3) build a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
	 * The share item is promoted to an always-shown action with its icon, or removed. The refresh
	 * item is kept only when refreshNeeded, and a spinner deferred by startRefreshProgress starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
				startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the fetch so its result does not arrive in a destroyed activity; the service
		// reference is dropped too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items handled here return true; the rest fall through to super. The repeat items need a
	 * list. The shuffle items leave handled false, so super also sees them after the order has
	 * been applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first, so refreshPlaylistView can return to it after
				// expansion.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String trackInfo = "";
				// While the service is prepared, the share text is its now-playing text (unless
				// that is no_track), plus the current item's URI when shareable. Otherwise it is
				// the current track of our list through buildNowPlayingText. If both give nothing,
				// it is a line naming the app.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
						nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, AppColors.getLabel(this, appLabelResId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		
		return true;
	}

	/**
	 * Saves scroll and player state whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * For dialog 2, fills each section and hides its heading and rule when the text is empty. For
	 * dialog 3, starts the metadata fetch that suits the pending item. Runs on every showDialog
	 * call for these ids.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null)
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						
						// restore the saved scroll position once laid out
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Choice of fetch: a live stream queries the stream, unless its URI matches
			// lastBadStreamUrl, in which case the dialog opens at once with an empty result. An
			// asset is read through an asset file descriptor. Anything else goes to CacheCheckTask
			// with its URI. With no pending item, an error task is posted.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// live streams get their metadata from the stream server
				if (item.type.isLiveStream()) {
					if (canQueryStream(item.uri)) {
						pendingTrackItem = item;
						MetadataLoadTask.Listener listener = new Audio584704_TrackInfoListener(this, item);
						RadioMetadataTask task = new RadioMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DialogResult.empty());
					return;
				}
				
				pendingTrackItem = item;
				ResultCallback listener = new Audio584704_TrackInfoResultCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String subfolder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder prefixes the asset name. Example: folder
						// music and uri a.mp3 give music/a.mp3.
						String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ioe) {
						// A missing asset clears the fetch and posts the fallback task to the main
						// thread.
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null)
							mainHandler.post(new Audio584704_TrackInfoFallbackTask(this, item));
						return;
					}
				}
				CacheCheckTask task = new CacheCheckTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (mainHandler != null)
				mainHandler.post(new Audio584704_TrackInfoErrorTask(this));
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes; any repeat value other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		// repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the sound menu group ids. A grant in the first result runs setAsRingtone
	 * with the saved track index; a denial does nothing. Other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// done with these values once we've responded
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * For manager-backed lists, refreshes the ad and reconciles with the manager's status.
	 * EXPANDED triggers a fresh expansion, SAVED triggers a load with a 24-hour max age, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio584704_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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

	/**
	 * Called when the activity is recreated for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
	 * while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds AudioService with a START intent unless it is already bound or binding, then registers
	 * the three local receivers. The null checks keep any receiver from being registered twice,
	 * because onStop unregisters and nulls each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind before registering receivers
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		updatePlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The blink starts again when the service connects on the next start.
		stopBlinking();

		// Manager-backed lists are saved on every stop unless a save is already running.
		if (playlistExpandable && !Audio584704_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
        // Unbinds for a pending bind as well as a completed one, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a new one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// forget these, they are looked up again when the UI is updated
	    trackTitleView = null;
	    seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color. The control bar then keeps its background, but icon colors are
		// still reapplied from textColor.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.swatchColor);
		}

		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reacts to playlist manager results. Loaded and expanded lists take the saved shuffle and
	 * repeat modes before being synced to the service and shown. NOT_LOADED falls back to
	 * expanding from the resources. Errors matter only for expansion, where the spinner stops.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when a service exists and its
				// list is null or isSameAs our old list, so the new list replaces only a service
				// list that was ours.
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio584704_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is written back at once. Expanded lists are not, because the
					// expand request asked the manager to save after expanding.
					savePlaylist();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
	
					updatePlayerUi();
					
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list exists, so it is rebuilt from the track resources.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio584704_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				stopRefreshProgress();
				return;
			}
			// Reduces to the action being ERROR. The STATUS extra names a PlaylistStatus constant,
			// and valueOf throws for any other name.
			if (!"com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev845013.app1023658.Audio584704.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Applies service broadcasts to the player bar, but only while the service plays this list;
	 * broadcasts about another list are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingPlaylist())
				return;
			
			if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
				intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
				
				// Preparing shows pause and zeroes the position. Stopped resets the bar and blanks
				// the title unless it shows no_track. Playing rebuilds the whole bar, and Paused
				// shows play and starts the blink. The list then redraws so row states match.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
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
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing.
					int position = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped and some
				// other text is on screen, the incoming text is replaced by an empty title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// don't overwrite error or other messages shown after stopping
					if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				
				setTrackTitle(nowPlayingText);
				return;
			}
			// Reduces to the action being ERROR; a present ERROR_MESSAGE replaces the title.
			if (!"com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * player's state, off the main thread. Everything is read through the activity field, which
	 * must be set before execute. The task returns a Boolean saying whether any record changed,
	 * and onPostExecute redraws the list only in that case and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio584704 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean didUpdate = false;
			
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both network flags are read once for the whole pass.
				boolean allowCache = NetworkUtils.canUseCache();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as the playing
					// item.
					AudioItem playingItem = isServicePlaylist
											? activity.audioService.getCurrentItem()
											: AudioItem.empty();
					int maxItems = activity.playlist.size();
					// The loop exits early once the task is cancelled, as onStop does.
					for (int i = 0; i < maxItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isItemPlaying = item.isSameAs(playingItem);
						
						if (activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A cached record is unmarked when caching is disallowed or its file
							// is gone. A DOWNLOADED record without the cached flag is marked
							// downloaded when its file is usable, and is otherwise reset to NONE.
							if (cacheItem.cached) {
								// was cached, but the cached file can't be used now
								if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(uri, false);
									didUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (allowCache && activity.cacheFileExists(cacheItem.fileName))
									activity.cacheService.setItemDownloaded(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								didUpdate = true;
							}
							
							CacheItem.CacheState curState = cacheItem.state;
							// Queued downloads start once auto-download is allowed, but only for
							// downloadable non-live items. A record still marked PLAYING or
							// STREAMING that is not the service's current item from this list is
							// set to STOPPED.
							if (autoDownload && curState == CacheItem.CacheState.QUEUED) {
								// start downloads that were queued while auto-download wasn't allowed
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isItemPlaying)) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								didUpdate = true;
							}
						}

						// if this item is currently playing, fix its state if necessary
						if (isServicePlaylist && isItemPlaying) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								playState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							}
							else {
								if (!activity.audioService.isPaused())
									continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(uri, playState);
							didUpdate = true;
						}
					}
				}
				else {
					int maxItems = activity.playlist.size();
					for (int i = 0; i < maxItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						if (activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (allowCache && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setItemDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (allowCache && activity.cacheFileExists(cacheItem.fileName))
									activity.cacheService.setItemDownloaded(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							didUpdate = true;
						}
					}
				}
			}
			
			return new Boolean(didUpdate);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object o) {
			Boolean didUpdateResult = (Boolean) o;
			// The Boolean result is unboxed here.
			if (!isCancelled() && didUpdateResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
