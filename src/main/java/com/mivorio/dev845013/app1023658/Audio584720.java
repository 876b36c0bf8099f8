/*
 * Shows a list of audio tracks with play controls and drives playback through a bound
 * AudioService. It also hands download, delete and ringtone jobs to other services by intent. The
 * playlist is either built at once from resource arrays, or loaded and expanded by
 * Audio584720_PlaylistManager and picked up from its static slot when a local broadcast reports
 * the result. The activity's playlist field and the service's playlist are kept in step by handing
 * the list over on connect, on play and after each load or expansion. Service broadcasts then
 * drive the seek bar, title, buttons and row redraws. Shuffle and repeat modes live in shared
 * preferences, and ringtone requests are parked in pending fields while the permission dialogs
 * run.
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
 * The activity is its own click listener for the control buttons and receives the adapter's tap
 * and long-press callbacks, so a row tap plays a track and a long press builds that row's context
 * menu.
 */
public class Audio584720 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
{

	/**
	 * Context menu groups: the group id picks the action in onContextItemSelected, and the item id
	 * carries the track position. onCreateTrackContextMenu adds items for groups 6, 1, 2, 3 and 4;
	 * the remaining groups are handled there as well when they arrive.
	 */
	protected static final int MENU_GROUP_SET_RINGTONE = 1;
	protected static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	protected static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	protected static final int MENU_GROUP_SHARE_MUSIC = 4;
	protected static final int MENU_GROUP_TRACK_INFO = 6;
	protected static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	protected static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
	protected static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	protected static final int MENU_GROUP_PLAYLIST_ITEM_PLAY = 14;
	protected static final int MENU_GROUP_PLAYLIST_ITEM_SUBMENU = 15;
	protected static final int MENU_GROUP_PLAYLIST_ITEM_PAUSE = 16;
	protected static final int MENU_GROUP_PLAYLIST_ITEM_STOP = 17;
	protected static final int MENU_GROUP_PLAYLIST_ITEM_PLAY_FROM_START = 18;
	protected static final int MENU_GROUP_DELETE_CACHE_FILE = 19;
	/**
	 * These request codes also select the sound kind: 1, 2 and 3 map to ringtone, notification and
	 * alarm in requestAndSetRingtone and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_FILE_SAVE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SAVE = 2;
	private static final int PERMISSION_REQUEST_ALARM_SAVE = 3;
	/**
	 * Separate code for the system write-settings screen opened with startActivityForResult;
	 * onActivityResult matches it to retry a parked ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one and onPrepareDialog fills it
	 * every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAITING_FOR_INFO = 3;
	private static boolean enabled = true;
	/**
	 * A single static checker shared by all instances; isParentReachable asks it whether the
	 * "material" theme is active.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it later, and the flag is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Request to play track 0 once both the playlist and the service are ready; onServiceConnected
	 * or refreshPlaylistAdapter consumes it and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The activity's list. It can be swapped for the service's own instance when both describe the
	 * same playlist, or for the playlist manager's result after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * Null until the binder connects, and set back to null in onDestroy; every use checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * Binding callback: it takes the service from the binder, refreshes the playback UI,
	 * reconciles the playlists, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder only holds a reference to the service; the null checks that follow allow
			// get() to give nothing back.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so it first shows the
			// service's current state as it stands.
			updatePlaybackUi();
			// If the service is paused on this activity's playlist, the current-time label starts
			// blinking again; onStop stops the blink.
			if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
			{
				if ( blinkTimer != null )
				{
					blinkTimer.start();
				}
			}
			// Reconciliation: an empty service receives the activity's list; an equal one replaces
			// the activity's instance so that both sides share one object.
			if ( playlist != null && audioService != null )
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ( currentPlaylist == null || currentPlaylist.size() == 0 )
				{
					// Service has no playlist yet; hand it the activity's list
					audioService.setPlaylist( playlist );
					// Each handover resets the service's error counter and turns auto-resume off,
					// which keeps a fresh start from inheriting earlier failures.
					audioService.errorCount = 0;
					audioService.setAutoResume( false );
				}
				else if ( playlist.isSameAs( currentPlaylist ) )
				{
					// Service has same playlist; use instance from service
					playlist = currentPlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume( false );
					// The adapter is pointed at the shared instance so that rows show the
					// service's current index and state.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( currentPlaylist );
					}
				}
				// Auto-play runs after reconciliation so playTrack acts on the final playlist.
				// playTrack does nothing unless the adapter gives an item for that index.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the stored preferences now that the service can
			// supply its own values as a fallback.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * -1 means no parked ringtone request. The code picks the sound kind.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index belonging to pendingRequestCode; both stay -1 when no request is parked, and
	 * every path clears them together.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton; // Play button
	private ImageButton pauseButton; // Pause button
	/**
	 * A single Toast is reused by showToast, so quick mode changes replace the text shown instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * True when the playlist comes from the manager service, being loaded from JSON or expanded
	 * from resources, rather than built inline; it turns on saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate resolves it; the label it names is the fallback share text when no track
	 * can be described.
	 */
	int appLabelResId = -1;
	private int toolbarColor;
	/**
	 * The starting highlight and tint values are overwritten by applyThemeColors during onCreate.
	 */
	private int highlightColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
	 * does not bind twice and onStop still unbinds a connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Cache service callbacks: on connect it names the cache's working file and schedules a merge
	 * of a second file whose name begins with the class name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.scheduleMerge( "Audio584720" + "_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			// Disconnect drops the flag and the held binder; audioCacheService itself is left as
			// it was.
			pendingCacheBinder = null;
		}
	};
	private boolean cacheBound;

	/**
	 * Each flag guards both adding its context menu item and acting on the selection; all start
	 * enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Local broadcasts stay inside the app process; the instance is fetched in onCreate before
	 * onStart registers the receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. blinkVisible starts
	 * false, so the first tick hides it and the next one shows it. Nothing happens until
	 * currentTimeView has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored across recreation and compared
	 * against the no_track string to tell a placeholder from a real title.
	 */
	private String statusText;
	/**
	 * A no-argument Handler attaches to the looper of the thread that creates the activity; it is
	 * used to post dialog work and fallback tasks.
	 */
	final private Handler uiHandler = new Handler();

	/**
	 * State of the track info dialog; onSaveInstanceState writes it and onCreate reads it back so
	 * the dialog survives recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. While it is non-null the waiting dialog counts as
	 * open, and it is saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; it is cancelled when the waiting dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataLoadTask trackInfoTask;
	/**
	 * URL skipped by canQueryStream; it is saved in the bundle under the key "LastBad7Html".
	 * volatile makes writes from any thread visible to the others.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * Display rotation taken in onCreate.
	 */
	private int displayRotation = -1;

	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheBinder;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Polls the service once a second while it plays, moving the seek bar and time label; it stops
	 * rescheduling itself once playback ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// onStop sets seekBar to null, so a pending poll ends here instead of touching views
			// that are no longer tracked.
			if ( audioService == null )
			{
				return;
			}
			if ( seekBar == null )
			{
				return;
			}
			int position = audioService.getCurrentPosition();
			// -1 means the service has no position; the else branch then shows "0:00".
			if ( position != -1 )
			{
				seekBar.setProgress( position );
				setCurrentTimeText( formatTime( position ) );
			}
			else
			{
				seekBar.setProgress( position );
				setCurrentTimeText( "0:00" );
			}
			// It reschedules only while playing; updatePlaybackUi starts the loop again on the
			// next Playing state.
			if ( audioService.isPlaying() )
			{
				// Posting through the seek bar runs the next tick on the UI thread.
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	@Override
	public void onTrackSelected( int index )
	{
		if ( index < 0 )
		{
			return;
		}

		playTrack( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null )
		{
			return;
		}
		// An index outside the list gives no menu at all.
		if ( !playlist.isValidIndex( position ) )
		{
			return;
		}
		AudioItem item = playlist.getItem( position );
		// Without an item there is no track info entry and the header falls back to a generic
		// title.
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		if ( ringtoneMenuEnabled )
		{
			// The ringtone entry appears only on devices with a phone radio; see hasCellularRadio.
			if ( hasCellularRadio() )
			{
				menu.add( MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}
		}
		if ( notificationMenuEnabled )
		{
			menu.add( MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmMenuEnabled )
		{
			menu.add( MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareMenuEnabled )
		{
			menu.add( MENU_GROUP_SHARE_MUSIC, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio584720_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent activity counts as reachable only under the "material" theme.
		return themeChecker.isTheme( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * This is the return from the system write-settings screen. If access was granted, the
	 * ringtone request parked in pendingRequestCode and pendingTrackIndex is retried; otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Any other request code passes straight through to the superclass.
		if ( requestCode == PERMISSION_REQUEST_WRITE_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				// We have a pending request that needs to be retried...
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					// The retry goes back through the storage permission step in
					// requestAndSetRingtone, which may open a second dialog.
					requestAndSetRingtone( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				// Don't retry, reset pending values...
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass sees every result, including this one.
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();
			if ( id == R.id.play )
			{
				// Play hands the activity's playlist to the service even when the service had
				// another list, then asks it to play the current index.
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					Intent svcIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					// Without a playlist the requested index is 0.
					svcIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					svcIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0 );
					startService( svcIntent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					// Pause and stop are sent as intents with the service's own action names; they
					// do nothing until the service is bound.
					Intent svcIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent svcIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
			}
			else if ( id == R.id.prev )
			{
				// While the service plays this playlist it changes the track itself; otherwise
				// only the local selection moves and the rows are redrawn.
				if ( isPlayingPlaylist() )
				{
					Intent svcIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
				else
				{
					// Without any playlist the user gets an error toast instead.
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingPlaylist() )
				{
					Intent svcIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				String toastMessage;
				// Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if ( getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL )
				{
					toastMessage = getString( R.string.audio_shuffle_is_on );
					setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, toastMessage );
				}
				else
				{
					toastMessage = getString( R.string.audio_shuffle_is_off );
					setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, toastMessage );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				String toastMessage;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
				// shows its own toast.
				switch ( repeatMode )
				{
					case OFF:
						toastMessage = getString( R.string.repeating_current_song );
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, toastMessage );
						break;
					case ONE_TRACK:
						toastMessage = getString( R.string.repeating_all_songs );
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, toastMessage );
						break;
					case ALL_TRACKS:
						toastMessage = getString( R.string.repeat_is_off );
						setRepeatMode( Playlist.RepeatMode.OFF, toastMessage );
						break;
				}
			}
		}
	}

	/**
	 * Builds the share text for a track. With title "Song", artist "A" and album "B" it gives
	 * "Song (A, B)", followed by the URI when the item reports it as shareable. Without a title it
	 * uses the URI alone. The result is wrapped in the listening_to string, or is "" when nothing
	 * was found, so callers can detect that and fall back.
	 */
	private String describeTrack( AudioItem item )
	{
		String s = "";
		if ( item != null )
		{
			String title = item.title;
			// An empty title sends the method to the URI-only branch below.
			if ( title != null && title.length() > 0 )
			{
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;

				// Append meta-data
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// present; with none, the bare title is used.
				if ( hasArtist || hasAlbum || hasYear )
				{
					// Artist, album and year appear in that order, separated by ", ", whichever
					// subset is present.
					s = title + " (";
					if ( hasArtist )
					{
						s += artist;
						if ( hasAlbum )
						{
							s += ", " + album;
						}
						if ( hasYear )
						{
							s += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						s += album;
						if ( hasYear )
						{
							s += ", " + year;
						}
					}
					else if ( hasYear )
					{
						s += year;
					}
					s += ")";
				}
				else
				{
					s = title;
				}

				// The URI is added after the description only when the item says it is shareable.
				if ( item.hasShareableUri() )
				{
					if ( s.length() > 0 )
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else
			{
				// In the no-title branch the URI is used without the shareable check.
				String itemUrl = item.uri;
				if ( itemUrl != null && itemUrl.length() > 0 )
				{
					s = item.uri;
				}
			}
		}
		// Returning "" rather than a formatted empty string is how callers learn that nothing was
		// found.
		return s.length() > 0 ? getString( R.string.listening_to, s ) : "";
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id is the track position set in onCreateTrackContextMenu.
		int index = menuItem.getItemId();
		// -1 marks an item that did not come from a track row, so it goes to the superclass.
		if ( index == -1 )
		{
			return super.onContextItemSelected( menuItem );
		}
		boolean refresh = false;
		Intent intent = null;
		// The group id selects the action; groups not listed here go to the superclass and are not
		// reported as handled.
		switch ( menuItem.getGroupId() )
		{
			case MENU_GROUP_TRACK_INFO:
				// Track info request (the item id is really the track index)
				if ( playlist != null )
				{
					// The item is kept in pendingTrackItem and the waiting dialog is shown;
					// onPrepareDialog then starts the fetch for it.
					AudioItem item = playlist.getItem( index );
					if ( item != null )
					{
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog( DIALOG_WAITING_FOR_INFO );
					}
				}
				break;

			case MENU_GROUP_SET_RINGTONE:
				// On Android M and later, writing the default sound needs the system
				// write-settings grant first, then storage access; earlier versions go straight to
				// the storage step.
				if ( ringtoneMenuEnabled )
				{
					// Set the selected track as the default ringtone (after seeking any necessary permissions)
					// Note that the item id is really the track index
					if ( canWriteSettings() )
					{
						requestAndSetRingtone( PERMISSION_REQUEST_FILE_SAVE, index );
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_FILE_SAVE, index );
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if ( notificationMenuEnabled )
				{
					// Set the selected track as the default notification sound (after seeking any necessary permissions)
					// Note that the item id is really the track index
					if ( canWriteSettings() )
					{
						requestAndSetRingtone( PERMISSION_REQUEST_NOTIFICATION_SAVE, index );
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_NOTIFICATION_SAVE, index );
					}
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND:
				if ( alarmMenuEnabled )
				{
					// Set the selected track as the default alarm sound (after seeking any necessary permissions)
					// Note that the item id is really the track index
					if ( canWriteSettings() )
					{
						requestAndSetRingtone( PERMISSION_REQUEST_ALARM_SAVE, index );
					}
					else
					{
						requestWriteSettingsPermission( PERMISSION_REQUEST_ALARM_SAVE, index );
					}
				}
				break;

			case MENU_GROUP_SHARE_MUSIC:
				if ( shareMenuEnabled )
				{
					// Share music (the item id is really the track index)
					String musicItemText = "";
					// Share builds an ACTION_SEND text intent; a missing playlist or item shows an
					// error toast and nothing is sent.
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							musicItemText = describeTrack( item );
							if ( musicItemText.length() == 0 )
							{
								// When the track yields no text, the share falls back to the app
								// label inside the same listening_to string.
								musicItemText = getString( R.string.listening_to, AppColors.getLabel( this, appLabelResId ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, musicItemText );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;

			// Queues a download and passes the cache service a PendingIntent that tells
			// AudioService to play this track when the download finishes.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				// Queue a download that will start playing when done
				if ( playlist != null )
				{
					// Only downloadable items that are not live streams qualify; anything else is
					// ignored without a message.
					AudioItem item = playlist.getItem( index );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one, since PendingIntents with equal intents and the same code are
						// treated as one and extras are not compared.
						int requestCode = IdGenerator.next();

						// Construct equivalent intent to play this item
						Playlist trackPlaylist = playlist;
						String title = item.title;
						// The play intent carries the track index, player type, playlist id, the
						// manager's action prefix, the title when present, and a load intent for
						// the playlist.
						Intent playIntent = new Intent( "com.mivorio.dev845013.app1023658.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index );
						playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0 );
						if ( trackPlaylist != null )
						{
							playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", trackPlaylist.id );
						}
						playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX", Audio584720_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() )
						{
							playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.TITLE", title );
						}
						// Pending intent to load playlist on demand
						Intent loadIntent = Audio584720_PlaylistManager.createLoadIntent( this, "Audio584720_playlist.json" );
						// The playlist load request is wrapped in a PendingIntent of its own so it
						// can be sent later by whoever holds it.
						PendingIntent loadPlaylistIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 );
						playIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent );

						PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						// A null PendingIntent ends the action with a toast; the break also skips
						// the analytics calls below.
						if ( autoPlayIntent != null )
						{
							// Send the download request (& auto-play), use the service connection if already active
							if ( audioCacheService != null )
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent through startService.
								audioCacheService.startDownload( item.uri, false, true, autoPlayIntent );
							}
							else
							{
								Intent cacheIntent = new Intent( "com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.FROM_URI", item.uri );
								cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true );
								cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", autoPlayIntent );
								startService( cacheIntent );
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							break;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_QUEUE_DOWNLOAD:
				// Queue a download only (do not start playing when done)
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( index );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					{
						// Queue-only download: the same checks as above, with autoplay false and
						// no play intent.
						if ( audioCacheService != null )
						{
							audioCacheService.download( item.uri );
						}
						else
						{
							Intent cacheIntent = new Intent( "com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.FROM_URI", item.uri );
							cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing else happens.
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem item = playlist.getItem( index );
					if ( item != null )
					{
						audioCacheService.cancelDownload( item.uri );
					}
				}
				break;

			// Both the play entry and the submenu entry simply play the chosen track.
			case MENU_GROUP_PLAYLIST_ITEM_PLAY:
			case MENU_GROUP_PLAYLIST_ITEM_SUBMENU:
				// Play the selected track
				playTrack( index );
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PLAYLIST_ITEM_PAUSE:
				// Pause and stop act only when the service plays this playlist and the index is
				// its current track; otherwise the selection is ignored.
				if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.errorCount = 0;
					audioService.setAutoResume( false );
					Intent svcIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
				break;

			case MENU_GROUP_PLAYLIST_ITEM_STOP:
				if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
				{
					audioService.errorCount = 0;
					audioService.setAutoResume( false );
					Intent svcIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
				break;

			case MENU_GROUP_PLAYLIST_ITEM_PLAY_FROM_START:
				// Play the selected track from the beginning
				if ( audioService != null && playlist != null )
				{
					// For the current track it seeks to 0 and clears the stored resume point; for
					// any other track it only clears the resume point, which needs the cache
					// service.
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.errorCount = 0;
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( index ), 0 );
						}
						refresh = true;
					}
					else
					{
						// Just clear out any existing progress point
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( index ), 0 );
							refresh = true;
						}
					}
					// refresh stays false when nothing changed, so the rows are redrawn only after
					// an actual reset.
					if ( refresh )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_CACHE_FILE:
				// Delete the file from the local cache
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( index );
					if ( item != null )
					{
						// As with downloads, the bound cache service is called directly, and
						// otherwise a DELETE intent carries the URI.
						if ( audioCacheService != null )
						{
							audioCacheService.deleteCachedFile( item.uri );
						}
						else
						{
							Intent cacheIntent = new Intent( "com.mivorio.dev845013.app1023658.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.FROM_URI", item.uri );
							startService( cacheIntent );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( menuItem );
		}

		// Every group handled above reports true, even when its checks left it doing nothing.
		return true;
	}

	/**
	 * Sets up views and restores saved state, then either asks the manager service for the
	 * playlist or builds it inline, and applies theme colours. Service binding and receivers wait
	 * for onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Initialize the shared instance of the receiver broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance( this );

		// The local broadcast manager was fetched on the previous line so onStart can register
		// receivers with it.
		setToolbarTitle( R.string.Audio584720_activity_title );

		// Attach an inflated music controls layout to the view stub
		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		// The stub is replaced by the music controls layout; if inflation gives nothing, the stub
		// is hidden.
		if ( controlsStub != null )
		{
			controlsStub.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root's own id in place instead of imposing one.
			controlsStub.setInflatedId( View.NO_ID );
			View inflatedView = controlsStub.inflate();
			if ( inflatedView == null )
			{
				// Failed to inflate
				controlsStub.setVisibility( View.GONE );
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// it looks them up again if they are null.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Fixed size lets the RecyclerView skip a layout pass when only row contents change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// The label id is resolved once and then kept.
		if ( appLabelResId == -1 )
		{
			appLabelResId = AppColors.getLabelResId( this );
		}

		// Tracks whether either info dialog was up before recreation, so the playlist load below
		// can skip the 24-hour limit.
		boolean restoreShowingTrackInfo = false;
		if ( savedInstanceState != null )
		{
			// Keys match onSaveInstanceState, including "LastBad7Html" for the skipped stream URL.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			restoreShowingTrackInfo = showingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString( "LastBad7Html" );
			// A saved pending item means the waiting dialog was open, which also counts as showing
			// track info.
			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null )
			{
				restoreShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			// Restoring the flag lets onCreateOptionsMenu restart the spinner for an expansion
			// still in progress.
			refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// Check for auto-play request
		Intent activityIntent = getIntent();
		// The launching intent may name a track to start once the playlist and the service are
		// ready.
		if ( activityIntent != null )
		{
			autoPlayTrack = activityIntent.getIntExtra( "AutoPlayTrack", -1 );
			activityIntent.getBooleanExtra( "fromNotification", false );
		}
		// Only autoPlayTrack comes from the intent; the generic pending request always starts
		// cleared here.
		autoPlayPending = false;

		// If the manager is already loading, the activity waits for its broadcast instead of
		// starting another load.
		if ( !Audio584720_PlaylistManager.isLoading( this ) )
		{
			// The assignment sets playlistExpandable from the resource arrays and tests it in one
			// step.
			if ( playlistExpandable = Playlist.isExpandable( this, R.array.Audio584720_track_types, R.array.Audio584720_track_files ) )
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as the maximum age; when an info dialog is or
				// was showing, 0 is passed instead.
				loadPlaylist( !showingTrackInfo && !restoreShowingTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// A playlist that is not expandable is built from the resource arrays and shown at
				// once.
				Playlist.Builder builder = new Playlist.Builder( this );
				// The path comes out as "Audio584720/playlist_1023658_845013_584720";
				// expandPlaylist builds the same one.
				builder.path = "Audio584720" + "/" + "playlist" + "_" + 1023658 + "_" + 845013 + "_" + 584720;
				Playlist.Builder trackBuilder = builder.addTracks( this, R.array.Audio584720_track_files, R.array.Audio584720_track_titles, R.array.Audio584720_track_descriptions, R.array.Audio584720_track_types );
				// Modes come from preferences so the inline list starts in the user's last shuffle
				// and repeat setting.
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Do we need a refresh action?
			if ( savedInstanceState == null )
			{
				// Initial state on load
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio584720_track_types, R.array.Audio584720_track_files );
			}
			// Are we running an expansion?
			if ( Audio584720_PlaylistManager.isExpanding( this ) )
			{
				// An expansion started before recreation gets its spinner back; it is stopped when
				// PLAYLIST_EXPANDED or an expansion error arrives.
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Records the current display rotation.
		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the highlight color come from the toolbar theme
		applyThemeColors( -1 );
	}

	/**
	 * Builds the two managed dialogs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		ProgressDialog progressDialog;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setCancelable( true )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int id )
							{
								// Both OK and cancel clear showingTrackInfo so the dialog is not
								// brought back after recreation.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
				break;
			case DIALOG_WAITING_FOR_INFO:
				progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the wait stops the fetch and removes the dialog, so the next
				// showDialog builds it afresh.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Without a running task the cancel leaves the fields as they are.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( DIALOG_WAITING_FOR_INFO );
						}
					}
				} );
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if ( shareMenuItem != null )
			{
				// Share is forced onto the action bar with its icon.
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// Not enabled, remove the item that was inflated
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists; its reference lets the spinner
		// be set as its action view.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			// A refresh that started before the menu existed gets its spinner now.
			if ( refreshInProgress )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Dropping the reference makes startRefreshAnimation defer instead of touching a
			// removed item.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles option items; anything left with handled false is also passed to the superclass, and
	 * the result is false only when the superclass declines as well.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Playlist.RepeatMode repeatMode;
		Playlist.PlaybackOrder order;
		boolean handled = true;
		switch ( item.getItemId() )
		{
			// This entry only shows a "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;

			case R.id.shuffle_mode_on:
				order = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode( order, null );
				// The shuffle entries apply the mode and still leave handled false, so the
				// superclass sees them too.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				order = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode( order, null );
				handled = false;
				break;

			// The repeat entries need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.refresh:
			{
				// Refresh the contents...
				savePlaylistState();
				// Saves the scroll position and track first, then re-expands the playlist from
				// resources with a spinner.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop:
				if ( audioService != null )
				{
					Intent svcIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( svcIntent );
				}
				break;

			case R.id.share:
				String itemText = "";
				// A prepared service supplies its now-playing text, skipping the no_track
				// placeholder, plus the current item's URI when shareable.
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					{
						itemText = getString( R.string.listening_to, title );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null )
					{
						if ( currentItem.hasShareableUri() )
						{
							if ( itemText.length() > 0 )
							{
								itemText += " ";
							}
							itemText += currentItem.uri;
						}
					}
				}
				else
				{
					// Otherwise the playlist's current item is described with describeTrack; -1
					// means no selection and no text.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
					if ( currentIndex != -1 )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						itemText = describeTrack( currentItem );
					}
				}
				// Whatever route was taken, an empty result falls back to the app label.
				if ( itemText.length() == 0 )
				{
					itemText = getString( R.string.listening_to, AppColors.getLabel( this, appLabelResId ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, itemText );
				startActivity( intent );
				break;

			default:
				handled = false;
				break;
		}

		if ( !handled )
		{
			if ( !super.onOptionsItemSelected( item ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each pause stores the scroll position and current track in this activity's preferences.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the background fetch for the
	 * waiting dialog.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if ( id == DIALOG_TRACK_INFO )
		{
			// Filling happens only while showingTrackInfo is set and the dialog view exists.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null )
				{
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				// Each section (artist, album, year, stream details, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null )
					{
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null )
					{
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null )
					{
						artistText.setVisibility( View.GONE );
					}
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null )
					{
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null )
					{
						albumLine.setVisibility( View.GONE );
					}
					if ( albumText != null )
					{
						albumText.setVisibility( View.GONE );
					}
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null )
					{
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null )
					{
						yearLine.setVisibility( View.GONE );
					}
					if ( yearText != null )
					{
						yearText.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null )
					{
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( shoutcastText != null )
					{
						shoutcastText.setVisibility( View.GONE );
					}
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						// Only the description branch restores the scroll position, taking it from
						// trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Restore the scroll position once the dialog is laid out
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == DIALOG_WAITING_FOR_INFO )
		{
			// Live streams, assets and other items each start a different task; the listener given
			// to it reports back, which ends in showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if ( item != null )
			{
				// A live stream is queried only when its URL differs from lastBadStreamUrl; otherwise
				// the dialog opens with the item's basic details.
				if ( item.type.isLiveStream() )
				{
					// A stream not marked as skipped is queried with RadioMetadataTask; the
					// waiting dialog stays up until the listener answers.
					if ( canQueryStream( item.uri ) )
					{
						pendingTrackItem = item;
						MetadataLoadTask.Listener radioListener = new Audio584720_TrackInfoListener( this, item );
						RadioMetadataTask radioTask = new RadioMetadataTask( radioListener );
						trackInfoTask = radioTask;
						radioTask.execute( item.uri );
						return;
					}
					// A skipped stream opens the dialog at once with an empty result, so only its
					// title and description appear.
					showTrackInfo( item, DialogResult.empty() );
					return;
				}

				pendingTrackItem = item;
				ResultCallback listener = new Audio584720_TrackInfoResultCallback( this, item );
				// Assets are read from the APK through a file descriptor opened with
				// getAssets().openFd.
				if ( item.isAsset() )
				{
					AssetMetadataTask localTrackTask = new AssetMetadataTask( listener );
					trackInfoTask = localTrackTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a
						// null or empty folder uses "a.mp3" alone.
						String sourceUrl = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						localTrackTask.execute( getAssets().openFd( sourceUrl ) );
					}
					catch ( IOException e )
					{
						// If the asset cannot be opened, the fetch state is cleared and a fallback
						// task is posted in place of the metadata.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if ( uiHandler != null )
						{
							uiHandler.post( new Audio584720_TrackInfoFallbackTask( this, item ) );
						}
					}
					return;
				}
				// Other items are looked up through CacheCheckTask using their URI.
				CacheCheckTask remoteTask = new CacheCheckTask( listener );
				trackInfoTask = remoteTask;
				remoteTask.execute( item.uri );
				return;
			}
			// With no pending item, an error task is posted instead of a fetch.
			if ( uiHandler != null )
			{
				uiHandler.post( new Audio584720_TrackInfoErrorTask( this ) );
			}
		}
	}

	/**
	 * Marks the checked entries in the shuffle and repeat submenus to match the stored modes each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				int id;
				// SEQUENTIAL checks "off"; any other order checks "on".
				boolean useNormalMode = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL;
				id = useNormalMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem( id );
				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				// OFF's entry is the starting choice, and the switch replaces it with the entry
				// matching the stored repeat mode.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = subMenu.findItem( id );
				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, final String[] permissions, int[] grantResults )
	{
		// requestCode tells which sound to set; pendingTrackIndex names the track.
		switch ( requestCode )
		{
			// Each sound-kind code starts the ringtone service for the parked track once storage
			// access is granted.
			case PERMISSION_REQUEST_FILE_SAVE:
			{
				// An empty result array means the request was interrupted, which counts as a
				// denial.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// All is good, proceed with save...
					startRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}

			case PERMISSION_REQUEST_NOTIFICATION_SAVE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// All is good, proceed with save...
					startRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}

			case PERMISSION_REQUEST_ALARM_SAVE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// All is good, proceed with save...
					startRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}

			// Codes outside the three sound kinds belong to the superclass.
			default:
			{
				// Pass to super...
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		// Always consume the request after receiving the callback
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed according to the manager's
	 * status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio584720_PlaylistManager.getStatus( this );
			// EXPANDED re-runs the expansion; SAVED reloads the saved file with a 24-hour maximum
			// age; any other status leaves the list as it is.
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track info, refresh and title state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// The pending item is written only when present; when it is absent, onCreate reads null
		// for the key.
		if ( pendingTrackItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadStreamUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live view only while the info dialog is showing.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * With the refresh item present, its action view becomes the spinner and the flag is cleared.
	 * Without it, the flag is set so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		boolean inProgress = true;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
			inProgress = false;
		}
		// Remember to start the animation once the refresh item exists
		refreshInProgress = inProgress;
	}

	/**
	 * Restores the plain refresh icon and clears any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		}
		refreshInProgress = false;
	}

	/**
	 * Binds to the player service and registers the three local receivers. onStop undoes each
	 * step, so the two run as a pair.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Binding is requested once per start cycle; onServiceConnected finishes the setup.
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			Intent svcIntent = new Intent( "com.mivorio.dev845013.app1023658.audio.action.START", null, this, AudioService.class );
			svcIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0 );
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService( svcIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			// Register an instance of the audio service receiver that will react to state change
			// notifications sent by the service.
			audioServiceReceiver = new AudioServiceReceiver();
			// The receiver gets the service's state, position, title, track and error broadcasts.
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// The ringtone receiver listens for the ringtone service's success and error broadcasts.
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		// The playlist manager's results (loaded, not loaded, saved, expanded, error) arrive
		// through this receiver.
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Before the service connects this shows the no-track placeholders; onServiceConnected
		// refreshes it again.
		updatePlaybackUi();
	}

	/**
	 * Stops blinking, saves an expandable playlist, cancels the cache sync, unbinds and
	 * unregisters the receivers, and drops the views the polling uses.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The blink starts again when the service connects on the next start.
		stopBlinking();

		if ( playlistExpandable )
		{
			// The save is skipped while the manager is already saving.
			if ( !Audio584720_PlaylistManager.isSaving( this ) )
			{
				// Just in case we have a pending state change, make sure it is saved:
				savePlaylist();
			}
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// The unbind also covers a bind that was requested but had not yet connected.
		if ( serviceBound || serviceBindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			// Stop receiving state change notifications
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// With seekBar null, progressUpdater stops at its next tick; both views are looked up
		// again later.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The toolbar colour, unless it is -1, paints the controls background, and the text colour
	 * drives applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady( int toolbarColor, int textColor )
	{
		if ( toolbarColor != -1 )
		{
			this.toolbarColor = toolbarColor;
			LinearLayout playerLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( playerLayout != null )
			{
				playerLayout.setBackgroundColor( this.toolbarColor );
			}
		}
		applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Colours the player controls. A textColor of -1 means the highlight is taken from the toolbar
	 * theme's text colour, and is left unchanged when no toolbar theme exists.
	 */
	private void applyThemeColors( int textColor )
	{
		if ( textColor == -1 )
		{
			int attr = R.attr.toolbar_theme;
			int toolbarStyle = ThemeUtils.getResourceId( this, attr );
			if ( toolbarStyle != 0 )
			{
				Context themedContext = ThemeUtils.createThemedContext( this, toolbarStyle );
				highlightColor = ThemeUtils.getTextColor( themedContext );
			}
		}
		else
		{
			// Any other value is used directly as the highlight.
			highlightColor = textColor;
		}

		// The tint starts as the highlight or text colour and is replaced by the themed
		// toolbar tint when a toolbar theme exists. Play, pause, prev, next and the time labels
		// use the highlight; shuffle and repeat use the tint as their off colour.
		tintColor = textColor == -1 ? highlightColor : textColor;
		// The tint starts as the highlight or text colour and, when a toolbar theme exists,
		// becomes that theme's inactive colour derived from the highlight.
		int attr = R.attr.toolbar_theme;
		int toolbarStyle = ThemeUtils.getResourceId( this, attr );
		if ( toolbarStyle != 0 )
		{
			Context themedContext = ThemeUtils.createThemedContext( this, toolbarStyle );
			tintColor = ThemeUtils.getInactiveColor( themedContext, highlightColor );
		}
		// Play, pause, prev, next, the title and both time labels use the highlight colour.
		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null )
		{
			playView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null )
		{
			pauseView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
		}
		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( highlightColor );
		}
		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( highlightColor );
		}
		ImageView previousView = (ImageView) findViewById( R.id.prev );
		if ( previousView != null )
		{
			previousView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextView = (ImageView) findViewById( R.id.next );
		if ( nextView != null )
		{
			nextView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
		}
		// Shuffle and repeat start in the tint colour; their update methods switch to the
		// highlight when the mode is on.
		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleView != null )
		{
			shuffleView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatView != null )
		{
			repeatView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( highlightColor );
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android M no special grant exists, so the result is true.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWriteSettings = Settings.System.canWrite( this );
		}
		return canWriteSettings;
	}

	private boolean hasCellularRadio()
	{
		boolean hasCellularRadio = true; // assume a radio unless the phone type says otherwise
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager != null )
		{
			int phoneType = telephonyManager.getPhoneType();
			// Only PHONE_TYPE_NONE counts as no radio; without a TelephonyManager a radio is
			// assumed.
			hasCellularRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellularRadio;
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once external storage can be written.
	 * requestCode selects the sound kind and also serves as the permission request code;
	 * trackIndex names the track. Both stay parked in the pending fields until the permission
	 * flow ends.
	 */
	private void requestAndSetRingtone( int requestCode, int trackIndex )
	{
		// Parked first, so the permission callbacks can tell which sound and track this request
		// concerns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage access is checked before anything is written.
		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// When the system asks for a rationale, the explanation dialog comes first; OK then
			// requests the permission with the parked code, and Cancel or dismissal clears the
			// parked request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio584720.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
			{
				// Without a rationale the permission is requested at once; the answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// With access already granted the service starts at once and the parked values are
			// cleared.
			switch ( requestCode )
			{
				case PERMISSION_REQUEST_FILE_SAVE:
					startRingtoneService( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SAVE:
					startRingtoneService( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case PERMISSION_REQUEST_ALARM_SAVE:
					startRingtoneService( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			// Always consume the pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Parks the request, explains why, and on OK opens the system write-settings screen for this
	 * package; onActivityResult picks up the outcome.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The "package:" URI tells the settings screen which app the grant is for.
						intent.setData( Uri.parse( "package:com.mivorio.dev845013.app1023658" ) );
						startActivityForResult( intent, PERMISSION_REQUEST_WRITE_SETTINGS );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, buttonListener )
				.setNegativeButton( android.R.string.cancel, buttonListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Asks the manager service to load the saved playlist JSON with the given maximum age in
	 * milliseconds. The answer comes back as a broadcast, and NOT_LOADED makes the receiver expand
	 * the list instead.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent loadIntent = new Intent( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.action.LOAD", null, this, Audio584720_PlaylistManager.class );
		loadIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584720_playlist.json" );
		loadIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( loadIntent );
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. The activity hands
	 * over an empty shell with the usual path and modes, and the manager is told to save the
	 * result. PLAYLIST_EXPANDED then delivers it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584720_PlaylistManager.class );

		Playlist.Builder builder = new Playlist.Builder( this );
		builder.path = "Audio584720" + "/" + "playlist" + "_" + 1023658 + "_" + 845013 + "_" + 584720;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Playlist currentPlaylist = builder.build();
		// The shell goes through the manager's static slot rather than the intent;
		// getCurrentPlaylist reads it back later.
		Audio584720_PlaylistManager.setCurrentPlaylist( currentPlaylist );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584720_track_files );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584720_track_titles );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584720_track_descriptions );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584720_track_types );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584720_playlist.json" );
		expandIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );

		// Run the refresh animation while the expansion is in progress:
		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and is stored as 0.
			if ( index == -1 )
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches or updates the adapter, scrolls to the stored row, then settles any pending
	 * auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist so the view keeps
		// its adapter.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio584720 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			// The row saved by savePlaylistState is restored here; the default is 0.
			int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}

		// A pending auto-play starts only when the service is stopped, or paused on a different
		// playlist. A paused track of this same playlist stays paused. The request is consumed
		// either way.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
				{
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		final String PREFERENCE_NAME = "com.mivorio.dev845013.app1023658.AudioActivity";
		return getSharedPreferences( PREFERENCE_NAME, MODE_PRIVATE );
	}

	/**
	 * Returns the stored order; the playlist, then the service, then SEQUENTIAL are used only when
	 * no preferences object is available.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = null;
		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			// A missing key gives SEQUENTIAL's name.
			String value = preferences.getString( "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name() );
			mode = Playlist.PlaybackOrder.valueOf( value );
		}
		if ( mode == null )
		{
			// Fall back to the playlist mode, then the audio service mode
			if ( playlist != null )
			{
				mode = playlist.playbackOrder;
			}
			else if ( audioService != null )
			{
				mode = audioService.getPlaybackOrder();
			}
			else
			{
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the order on both the activity's playlist and the service's, shuffles where needed,
	 * redraws the indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode( Playlist.PlaybackOrder mode, String toastMessage )
	{
		if ( playlist != null )
		{
			playlist.playbackOrder = mode;
			if ( mode == Playlist.PlaybackOrder.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.playbackOrder = mode;
			if ( mode == Playlist.PlaybackOrder.SHUFFLE )
			{
				// The service's list is reshuffled only when its order differs from the activity's
				// or there is no activity list, so a list that already matches the freshly
				// shuffled one is left alone.
				boolean shuffle = false;
				if ( playlist != null )
				{
					if ( !servicePlaylist.hasSameOrder( playlist ) )
					{
						shuffle = true;
					}
				}
				else
				{
					shuffle = true;
				}
				if ( shuffle )
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( mode );

		// The chosen mode is stored by name so getShuffleMode reads it back on the next call.
		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( toastMessage != null )
		{
			if ( toastMessage.length() > 0 )
			{
				showToast( toastMessage );
			}
		}
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			String value = preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( value );
		}
		if ( mode == null )
		{
			// Fall back to the playlist mode, then the audio service mode
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field; then the
	 * indicator, stored preference and toast follow.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator( mode );

		SharedPreferences preferences = getAppPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( toastMessage != null )
		{
			if ( toastMessage.length() > 0 )
			{
				showToast( toastMessage );
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the tint colour; SHUFFLE keeps the icon and switches to
	 * the highlight.
	 */
	private void updateShuffleIndicator( Playlist.PlaybackOrder mode )
	{
		ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( indicator != null )
		{
			int color;
			switch ( mode )
			{
				case SEQUENTIAL:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = tintColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * OFF shows the plain icon in the tint colour, ONE_TRACK the repeat-one icon, ALL_TRACKS the
	 * plain icon; the last two end in the highlight colour.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicator != null )
		{
			int color;
			switch ( mode )
			{
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = tintColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = highlightColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
					color = highlightColor;
					break;
				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot and asks it to write the JSON file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.action.SAVE", null, this, Audio584720_PlaylistManager.class );
		saveIntent.putExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584720_playlist.json" );
		Audio584720_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Empty or null messages are dropped; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast( String message )
	{
		if ( message != null )
		{
			if ( message.length() > 0 )
			{
				if ( toast == null )
				{
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( toast != null )
				{
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as the activity; many
	 * controls and broadcasts act only then.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service and
	 * attaches the seek listener.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// When the service is not on this playlist everything is reset to placeholders and the
			// rows are redrawn.
			if ( audioService == null || !isPlayingPlaylist() )
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled( true );
			if ( audioService.isPrepared() )
			{
				// The maximum is the duration in milliseconds, so a progress value equals a
				// playback position.
				seekBar.setMax( audioService.getDuration() );

				// The service's title is used when no title view has been cached, no title is
				// stored, or the stored title is the placeholder.
				if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
				{
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle( trackTitle );
				}
				String s;
				int position = audioService.getCurrentPosition();
				// -1 again means no position yet; the duration gets the same treatment below.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					s = TimeFormatter.format( position );
				}
				else
				{
					seekBar.setProgress( 0 );
					s = "0:00";
				}
				setCurrentTimeText( s );
				int duration = audioService.getDuration();
				if ( duration != -1 )
				{
					s = TimeFormatter.format( duration );
				}
				else
				{
					s = "0:00";
				}
				setTotalTimeText( s );
				// Starts the once-a-second polling while playing.
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				seekBar.setProgress( 0 );
			}
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// Only user drags seek, and only while the service plays this playlist; the
					// time label follows the drag in either case.
					if ( fromUser )
					{
						if ( audioService != null )
						{
							if ( isPlayingPlaylist() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTimeText( formatTime( progress ) );
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			} );
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	private void updatePlayPauseButtons( boolean play )
	{
		// Pause is shown only when playback is on this playlist; otherwise play is shown, even
		// while another playlist plays.
		play = play && isPlayingPlaylist();
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( play )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( play )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void stopBlinking()
	{
		if ( blinkTimer != null )
		{
			// Stopping needs the time view; the label is left visible so a blink stopped mid-cycle
			// does not leave it hidden.
			if ( currentTimeView != null )
			{
				blinkTimer.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * The time views are looked up lazily and cached.
	 */
	private void setCurrentTimeText( String time )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( time );
		}
	}

	private void setTotalTimeText( String time )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( time );
		}
	}

	private void setTrackTitle( String text )
	{
		// statusText is updated even when no view is found, so the text is still saved and
		// compared later.
		statusText = text;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	/**
	 * Receives a fetch result, clears the fetch state, and on the UI thread swaps the waiting
	 * dialog for the filled info dialog.
	 */
	void showTrackInfo( final AudioItem item, final DialogResult result )
	{
		// Job done: remove the waiting message:
		trackInfoTask = null;
		// With the pending item cleared, the waiting dialog no longer counts as open across
		// recreation.
		pendingTrackItem = null;
		if ( uiHandler != null )
		{
			uiHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// Now display the track info dialog:
					removeDialog( DIALOG_WAITING_FOR_INFO );
					String info;
					// A non-empty result adds the stream's song title and listener statistics;
					// otherwise only the item's title is used.
					if ( result != null && result != DialogResult.empty() )
					{
						String lineBreak = System.getProperty( "line.separator" );
						// With song title "X" the dialog title becomes the item title, two line
						// breaks, then "X".
						trackInfoTitle = result.getSongTitle().length() > 0 ? ( item.title + lineBreak + lineBreak + result.getSongTitle() ) : item.title;

						// A non-zero status shows the online text, zero the offline text; the
						// lines are joined with the platform line separator.
						info = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineBreak +
								getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + lineBreak +
								getString( R.string.metadata_peak_listeners, result.peakListeners ) + lineBreak +
								getString( R.string.metadata_max_listeners, result.maxListeners ) + lineBreak +
								getString( R.string.metadata_bitrate, result.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						info = "";
					}
					trackInfoShoutcast = info;
					// Artist, album and year are cleared, so those sections are hidden in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog so onPrepareDialog fills the view.
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					canQueryStream( item.uri );
				}
			} );
		}
	}

	/**
	 * True for any non-null URL other than the one recorded in lastBadStreamUrl; null never counts as
	 * new.
	 */
	private boolean canQueryStream( String url )
	{
		return url != null && !url.equals( lastBadStreamUrl );
	}

	/**
	 * Formats a millisecond position with TimeFormatter.
	 */
	private static String formatTime( int msecs )
	{
		return TimeFormatter.format( msecs );
	}

	/**
	 * Needs a bound cache service and a non-empty name; then checks that the file exists at the
	 * cache path.
	 */
	private boolean isCachedFilePresent( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getCachePath( fileName ) ).exists();
	}

	/**
	 * Puts a newly loaded or expanded playlist into the service while keeping the service's
	 * current track selected.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, the new list is set directly.
			if ( servicePlaylist != null )
			{
				Playlist.checkState();
				// When the service's list matches the activity's, the index search is skipped and
				// only the player state is copied.
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					// A service list that is neither equal to the activity's nor the same as the
					// new one is left untouched, and nothing is set.
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					// Keep the service's current track selected in the new playlist
					int updatedIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept while its item still matches the playing item;
					// otherwise the playing item is searched in the new list.
					if ( updatedIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( updatedIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							// The search goes by item first and by URI second; -1 if neither finds
							// it.
							updatedIndex = newPlaylist.indexOf( currentItem );
							if ( updatedIndex == -1 )
							{
								updatedIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							updatedIndex = -1;
						}
					}
					// An index not valid in the new list leaves its selection unchanged.
					if ( newPlaylist.isValidIndex( updatedIndex ) )
					{
						newPlaylist.setCurrentIndex( updatedIndex );
					}
				}
				// The new list takes the service's current player state so its rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			// Set the new playlist into the service
			audioService.setPlaylist( newPlaylist );
			// The error counter is reset each time a list is handed over.
			audioService.errorCount = 0;
		}
	}

	/**
	 * Starts SetRingtoneService for one track once the checks pass; each failure shows a toast
	 * naming the sound kind or the error.
	 */
	private void startRingtoneService( int itemIndex, int type )
	{
		// Storage must be mounted before the service is asked to write anything.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				// An invalid index yields null and the "could not get item" toast.
				AudioItem item = playlist.isValidIndex( itemIndex )? playlist.getItem( itemIndex ) : null;
				if ( item != null )
				{
					// Live streams are refused.
					boolean isLiveStream = item.type.isLiveStream();
					// Live streams can't be used as ringtones...
					if ( isLiveStream )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					// Ringtones need a cellular radio; notification and alarm sounds don't
					if ( hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE )
					{
						// Ringtones need a phone radio; notification and alarm sounds are allowed
						// without one.
						Intent ringtoneServiceIntent = new Intent( this, SetRingtoneService.class );
						ringtoneServiceIntent.putExtra( "com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", item );
						// The service needs to know the folder to get local resources
						ringtoneServiceIntent.putExtra( "com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						ringtoneServiceIntent.putExtra( "com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", type );
						startService( ringtoneServiceIntent );
					}
					else
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			// The type name is fetched only to fill the error message.
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private String getRingtoneTypeName( int type )
	{
		int resId = -1;
		switch ( type )
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				// Types other than alarm, notification and ringtone throw.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	/**
	 * Selects a track and asks the service to play it, binding first if needed.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays until one is attached.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
		// Without a bound service the selection changes but playback does not start.
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.errorCount = 0;
			audioService.setAutoResume( false );
			Intent svcIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			svcIntent.putExtra( "com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index );
			startService( svcIntent );

			// Clearing the cached view makes the next title update look the view up again.
			trackTitleView = null;

			// If not yet bound, the play intent is reused for binding, and onServiceConnected
			// refreshes the UI.
			if ( !serviceBound )
			{
				serviceBindRequested = true;
				bindService( svcIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !"com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Takes the manager's results: a loaded or expanded list replaces the activity's, is synced
	 * into the service and shown; a missing file starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the field changes: the service counts as on this playlist when
				// it has none or the same one.
				boolean serviceIsOnActivityPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

				// The stored modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				// Update playlist field
				Playlist newPlaylist = Audio584720_PlaylistManager.getCurrentPlaylist();
				// A load without a list in the manager's slot changes nothing.
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist( playlist );
					refreshPlaylistAdapter();

					// Get the matching UI state...
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Save the playlist as it now stands
					savePlaylist();

					// A service that was on the old list also gets the new one directly, beyond
					// what syncServicePlaylist did.
					if ( serviceIsOnActivityPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					// A paused track on this playlist starts the blink again.
					if ( audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
					{
						if ( blinkTimer != null )
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// With no saved list, the playlist is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Expansion is handled like a load, except that there is no save here and the
				// spinner stops at the end.
				boolean serviceIsOnActivityPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				// Update playlist field
				Playlist newPlaylist = Audio584720_PlaylistManager.getCurrentPlaylist();
				// If the manager's slot is empty, the list is left as it was, but the spinner
				// still stops.
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist( playlist );
					refreshPlaylistAdapter();

					// Get the matching UI state...
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( serviceIsOnActivityPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ( "com.mivorio.dev845013.app1023658.Audio584720.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// Figure out if we were loading, saving or expanding:
				String status = intent.getStringExtra( "com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS" );
				// The status extra names a PlaylistStatus constant.
				if ( status != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error affects the UI: it stops the spinner.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Turns the service's local broadcasts into UI updates, ignoring them unless the service plays
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isPlayingPlaylist() )
			{
				return;
			}
			if ( "com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.mivorio.dev845013.app1023658.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0 );
				// The state extra names a PlayerState constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf( state );

				switch ( playerState )
				{
					// Preparing shows the new title and the pause button and resets the position.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					// Stopped resets the position and buttons, and blanks the title unless it is
					// the placeholder.
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();
						// A placeholder title is kept; any other title is cleared.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;
					// Playing does a full refresh, which restarts the position polling.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					// Paused shows the play button and starts the blink.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkTimer != null )
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn to show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates need the seek bar; after onStop they are dropped.
				if ( seekBar != null )
				{
					int pos = intent.getIntExtra( "com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( pos );
					setCurrentTimeText( formatTime( pos ) );
				}
			}
			else if ( "com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlaying = intent.getStringExtra( "com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT" );
				// An empty title becomes the placeholder; a real title that arrives after the
				// service stopped is blanked unless the placeholder is showing.
				if ( nowPlaying == null || nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.no_track );
				}
				else if ( audioService != null )
				{
					if ( audioService.getState() == AudioService.PlayerState.Stopped )
					{
						if ( statusText != null )
						{
							if ( !statusText.equals( getString( R.string.no_track ) ) )
							{
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle( nowPlaying );
			}
			else if ( "com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev845013.app1023658.broadcast.ERROR".equals( action ) )
			{
				// An error message replaces the title text.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	/**
	 * Off the UI thread, compares each playlist item's cache record with the files on disk and the
	 * playback state, then redraws the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads.
		 */
		Audio584720 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			// The null check uses this local copy, while the loops below read activity.playlist
			// directly.
			Playlist list = activity.playlist;
			boolean changed = false;
			if ( list != null && activity.audioCacheService != null )
			{
				// Both network checks are read once, before the loop.
				boolean cacheAllowed = NetworkUtils.canUseCache();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With a bound player, playback state is reconciled as well as the files.
				if ( activity.audioService != null )
				{
					boolean samePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					// When the service plays another playlist a placeholder item stands in for the
					// current one; samePlaylist also gates the current-track branch below.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks for cancellation before each item.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.isSameAs( currentItem );
						// Items the cache service does not report as available are skipped by the
						// cache checks.
						if ( activity.audioCacheService.isAvailable( url ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							// Cached, but caching not allowed or the file gone: the record is
							// marked not downloaded.
							if ( cacheItem.cached )
							{
								if ( !( cacheAllowed && activity.isCachedFilePresent( cacheItem.fileName ) ) )
								{
									activity.audioCacheService.setItemDownloaded( url, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// Marked downloaded but not cached: it becomes cached if the file
								// exists, or NONE otherwise.
								if ( cacheAllowed && activity.isCachedFilePresent( cacheItem.fileName ) )
								{
									activity.audioCacheService.setItemDownloaded( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
								changed = true;
							}
							// The state is read from the record fetched above, before any of the
							// updates in this pass.
							CacheItem.CacheState state = cacheItem.state;
							// A queued item is downloaded only when downloads are allowed and the
							// item is downloadable and not a live stream.
							if ( downloadAllowed && state == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.download( item.uri );
								}
							}
							else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !samePlaylist || !isCurrent ) )
							{
								// Playing or streaming states left on items that are not the
								// service's current track become STOPPED.
								activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}
						// The current track takes STREAMING or PLAYING while the service plays,
						// and PAUSED while it is paused.
						if ( samePlaylist && isCurrent )
						{
							CacheItem.CacheState newState;
							if ( activity.audioService.isPlaying() )
							{
								newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								// Neither playing nor paused leaves the current item's state as it
								// is.
								if ( !activity.audioService.isPaused() )
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus( url, newState );
							changed = true;
						}
					}
				}
				else
				{
					// With no bound player, only the files are reconciled.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;
						if ( activity.audioCacheService.isAvailable( url ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							// A cached item whose file is present and caching is allowed needs no
							// change.
							if ( cacheItem.cached )
							{
								if ( cacheAllowed && activity.isCachedFilePresent( cacheItem.fileName ) )
								{
									continue;
								}
								activity.audioCacheService.setItemDownloaded( url, false );
							}
							else
							{
								// Records that are neither cached nor DOWNLOADED are skipped.
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								{
									continue;
								}
								if ( cacheAllowed && activity.isCachedFilePresent( cacheItem.fileName ) )
								{
									activity.audioCacheService.setItemDownloaded( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
							}
							// Reached only after one of the updates above, so the rows will be
							// redrawn.
							changed = true;
						}
					}
				}
			}
			// The result is boxed for the untyped AsyncTask.
			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			// Nothing is redrawn after cancellation, when nothing changed, or when the list view
			// is gone.
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
