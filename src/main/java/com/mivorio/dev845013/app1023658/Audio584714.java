/*
 * Drives a playlist screen with a control bar for an audio player that runs in AudioService,
 * keeping the activity's Playlist and the service's in step. onCreate builds the playlist from
 * resource arrays or, for an expandable playlist, asks Audio584714_PlaylistManager to load or
 * expand it and waits for its local broadcasts; onStart binds AudioService and registers three
 * receivers, and onStop undoes both. Playback commands reach the service as intents sent through
 * startService, while the service reports state, position, title and errors through
 * AudioServiceReceiver, and a one-second poller moves the seek bar during play. Shuffle and repeat
 * modes live in a named preferences file and are copied onto both playlists. Row context menus
 * open a track info dialog, share a track, or set it as a ringtone, notification or alarm sound
 * after a chain of permission steps.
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
 * The activity is its own click listener for the control bar and the adapter's selection and
 * context-menu listener, so row taps land in onTrackSelected and long presses in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio584714 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Registered in onStart and unregistered and nulled in onStop; a null value means no receiver
	 * is registered, which is how onStart avoids registering twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private static boolean enabled = true;
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it from AppColors,
	 * and both share paths use it for the fallback text when no track text can be built.
	 */
	int appLabelResId = -1;
	private int toolbarColor;
	/**
	 * pendingMode is 1, 2 or 3 for ringtone, notification or alarm, and -1 for none; pendingTrack
	 * is the row index. Both survive the write-settings screen, the rationale dialog and the
	 * permission prompt so that the last step knows what to set, and every path that ends the
	 * chain resets both to -1.
	 */
	private int pendingMode = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
	 * replaces the text of the one on screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both tints start at the same value until applyThemeColors replaces them; activeTint colours
	 * the play controls, times and title and marks shuffle or repeat as on, inactiveTint marks
	 * them as off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind
	 * again while a connection is still pending, and onStop unbinds a pending bind as well as a
	 * live one.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags decide which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of
	 * serviceConnection or refreshList first finds both a playlist and a service plays it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheApi pendingCacheBinder;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; its get() result is stored as is,
			// which is why later code still checks audioService for null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshes the control bar first, so the seek bar and title reflect the newly bound
			// service before the playlists are reconciled.
			updatePlayerUi();
			isPlayerDebugEnabled();

			// onStop stopped the blink, so a paused track of this playlist starts blinking again
			// after reconnecting.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// Three outcomes: the service holds a non-empty playlist that isSameAs this one, so
			// the activity adopts the service's instance; the service holds a different non-empty
			// playlist, which is left alone; or the service has none or an empty one, so it
			// receives this playlist.
			if (playlist != null && audioService != null)
			{
				Playlist svcList = audioService.getPlaylist();

				if (svcList != null && svcList.size() != 0)
				{
					// Adopting svcList makes the activity, the adapter and the service share one
					// object, so current index and player state seen by the rows are the service's
					// own.
					if (playlist.isSameAs(svcList))
					{
						playlist = svcList;
						audioService.errorCount = 0;
						audioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(svcList);
						}
					}
				}
				else
				{
					// errorCount is reset and auto-resume is set from a flag that is false, so
					// handing over the playlist never resumes playback by itself.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}

				isCacheSyncEnabled();

				// A requested track wins over needsAutoPlay; both are cleared after use so a
				// reconnect does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * True while cacheConnection is connected; cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// On connection the cache service is given its current data file and a merge with this
			// activity's own cache file is scheduled.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.scheduleMerge("Audio584714_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCacheBinder = null;
			isCacheSyncEnabled();
		}
	};
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * as "StatusText" and restored in onCreate, and updatePlayerUi and the receivers compare it
	 * with the no_track string to tell a placeholder from a real title.
	 */
	private String statusText;
	/**
	 * True when the track arrays say the playlist can be expanded; such a playlist is loaded,
	 * expanded and saved through Audio584714_PlaylistManager instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once a playlist and a service are both present; onCreate sets
	 * it to false.
	 */
	private boolean needsAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// The view takes the visibility held in blinkVisible, which is then flipped, so
				// successive ticks alternate visible and invisible.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The refresh menu item, null before the menu exists or when refresh is removed because the
	 * playlist is not expandable.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts
	 * the spinner then. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; saved and restored so the
	 * dialog content and scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Texts the info dialog shows. setStreamTrackInfo fills them for streams, and
	 * onSaveInstanceState and onCreate carry them across recreation; onPrepareDialog hides each
	 * section whose text is null or empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Polls the service once a second: it writes the position to the seek bar and the time view,
	 * then reposts itself only while isPlaying is true, so polling stops by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();

					// -1 means the service has no position; the time then reads 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// postDelayed on the seek bar ties the poll to that view; onStop nulls
					// seekBar, so after the activity stops the poll does nothing further.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}

				isPlayerDebugEnabled();
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * The item whose details are being fetched for dialog 3; saved as "GettingTrackInfo" so a
	 * restored activity knows a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when results arrive.
	 */
	MetadataLoadTask infoTask;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied after the dialog is laid out.
	 */
	int infoScrollY;
	private View infoDialogView;
	/**
	 * Declared volatile so a read on any thread sees the latest write. It is compared with a
	 * stream uri by canQueryStream and is saved under the key "LastBad7Html".
	 */
	volatile String lastBadStreamUrl;
	/**
	 * These views are looked up lazily by findViewById and cached; titleView and seekBar are
	 * nulled in onStop and titleView also in playTrack, so they are found again afterwards.
	 */
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Fixed flags; the calls have no effect
	private static boolean isPlayerUiRefreshEnabled()
	{
		return true;
	}

	private static boolean isPlayerDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	/**
	 * Builds share text wrapped in R.string.listening_to, or "" when it is empty. Title "Song" with
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". For a URL item this becomes
	 * "Song (A, 1999) " followed by the uri. With an empty title the uri alone is used, and a null
	 * item yields "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s;

		// Two labelled blocks choose the exit: break withUri appends item.uri before the last
		// return, break build returns s unchanged, and falling out of the inner block returns at
		// its end.
		build:
		{
			withUri:
			{
				if (item == null)
				{
					s = "";
				}
				else
				{
					s = item.title;

					if (s != null && s.length() > 0)
					{
						String artist = item.artist;
						String album = item.album;
						String year = item.year;

						// Each part counts only when non-null and non-empty.
						int hasArtist = artist != null && artist.length() > 0 ? 1 : 0;
						int hasAlbum = album != null && album.length() > 0 ? 1 : 0;
						int hasYear = year != null && year.length() > 0 ? 1 : 0;

						// The parentheses appear only when at least one part is present, in the
						// order artist, album, year with ", " between. With no artist, album "B"
						// and year "2000", title "Song" becomes "Song (B, 2000)".
						if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0)
						{
							s = s + " (";

							if (hasArtist != 0)
							{
								s = s + artist;

								if (hasAlbum != 0)
								{
									s = s + ", " + album;
								}

								if (hasYear != 0)
								{
									s = s + ", " + year;
								}
							}
							else
							{
								if (hasAlbum != 0)
								{
									s = s + album;

									if (hasYear != 0)
									{
										s = s + ", " + year;
									}
								}
								else if (hasYear != 0)
								{
									s = s + year;
								}
							}

							s = s + ")";
						}

						// Without a shareable uri the title text alone is returned.
						if (!item.hasShareableUri())
						{
							break build;
						}

						// The title is non-empty on this path, so a single space separates it from
						// the uri appended after the inner block.
						if (s.length() > 0)
						{
							s = s + " ";
						}

						break withUri;
					}

					// Reached only with a null or empty title; the uri is used alone here without
					// the hasShareableUri check.
					s = item.uri;

					if (s != null && s.length() > 0)
					{
						s = item.uri;
						break build;
					}

					// Neither a title nor a uri is present, so the result is "".
					s = "";
				}

				return s.length() > 0 ? this.getString(R.string.listening_to, new Object[]{s}) : "";
			}

			s = s + item.uri;
		}

		return s.length() > 0 ? this.getString(R.string.listening_to, new Object[]{s}) : "";
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE. The scroll and player state use getPreferences,
	 * which is a separate file.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev845013.app1023658.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * mode must be 1, 2 or 3, because it doubles as the permission request code that
	 * onRequestPermissionsResult maps back to a sound type. Without the permission the system
	 * prompt is shown directly, or after a confirm dialog when a rationale is due; with it, the
	 * sound is set right away.
	 */
	private void requestStoragePermission(int mode, int track)
	{
		this.pendingMode = mode;
		this.pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// shouldShowRequestPermissionRationale is true after an earlier denial, which is when
			// the app's own explanation is shown before prompting again.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");

			if (!showRationale)
			{
				String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

				// The result arrives in onRequestPermissionsResult, which reads pendingTrack, so
				// the pending values must stay set until then.
				ActivityCompat.requestPermissions(this, permissions, mode);
				return;
			}

			// showConfirmDialog passes this one listener to both buttons, so the switch on which
			// tells OK from Cancel.
			this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// Every button but BUTTON_POSITIVE clears the pending request, as cancel does.
						case DialogInterface.BUTTON_NEGATIVE:
						{
							Audio584714.this.pendingMode = -1;
							Audio584714.this.pendingTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
							// pendingMode still holds the mode stored above and becomes the
							// request code.
							ActivityCompat.requestPermissions(Audio584714.this, permissions, Audio584714.this.pendingMode);
							break;
						}
						default:
						{
							Audio584714.this.pendingMode = -1;
							Audio584714.this.pendingTrack = -1;
							return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					Audio584714.this.pendingMode = -1;
					Audio584714.this.pendingTrack = -1;
				}
			});

			return;
		}

		// The permission is already held, so the sound is set at once.
		switch (mode)
		{
			case 1:
			{
				this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				this.setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			// A mode outside 1 to 3 sets nothing, but the pending values are still cleared below.
			default:
			{
				break;
			}
		}

		// The chain ends here on the granted path, so the pending request is dropped.
		this.pendingMode = -1;
		this.pendingTrack = -1;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background colour was found, so the previous toolbarColor and the control
		// bar background stay as they are.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		// textColor is passed on as is; applyThemeColors treats -1 as a request to take the colour
		// from the toolbar theme.
		this.applyThemeColors(textColor);
	}

	private void applyThemeColors(int color)
	{
		// With color -1 the text colour is read from a context themed with the toolbar_theme
		// attribute; if that attribute resolves to 0, activeTint keeps its previous value.
		if (color == -1)
		{
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				this.activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			this.activeTint = color;
		}

		// inactiveTint falls back to the active colour and is replaced by the theme's inactive
		// variant when toolbar_theme resolves.
		this.inactiveTint = this.activeTint;

		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			// Shuffle and repeat get inactiveTint below as a starting state; updateShuffleIcon and
			// updateRepeatIcon switch them to activeTint when the mode is on.
			this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.activeTint);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) this.findViewById(R.id.track_title);

		if (titleText != null)
		{
			titleText.setTextColor(this.activeTint);
		}

		TextView currentText = (TextView) this.findViewById(R.id.time_current);

		if (currentText != null)
		{
			currentText.setTextColor(this.activeTint);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) this.findViewById(R.id.time_total);

		if (totalText != null)
		{
			totalText.setTextColor(this.activeTint);
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist, an item at a valid index, not a live
	 * stream, and a phone radio when the type is a ringtone. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type. soundType must be
	 * one of the three types handled by getSoundTypeName, which throws for any other value.
	 */
	private void setAsSound(int index, int soundType)
	{
		String externalStorageState = Environment.getExternalStorageState();

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem track = null;

				if (playlist.isValidIndex(index))
				{
					track = playlist.getItem(index);
				}

				if (track != null)
				{
					// A live stream has no fixed file, so the toast names the sound type that
					// could not be set.
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are set on any device.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service works asynchronously; its outcome comes back as a local
							// broadcast that SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached; if the layout lacks it, the call does
	 * nothing.
	 */
	private void setCurrentTime(String text)
	{
		TextView view;

		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		view = this.currentTimeView;

		if (view != null)
		{
			view.setText(text);
		}
	}

	/**
	 * The playlist's current index is set first so the rows can mark the chosen track even when no
	 * service is available. With an item and a service, the playlist is handed over, errorCount
	 * reset, auto-resume turned off and a play intent sent with TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			// An index the adapter cannot resolve yields a null item, and then nothing is sent to
			// the service.
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		AudioItem track = null;

		if (playlistAdapter != null)
		{
			track = (AudioItem) playlistAdapter.getItem(index);
		}

		if (track != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Clearing the cached view makes the next setTrackTitle look the title view up again.
			this.titleView = null;

			// If not yet bound, the same intent is used to bind, and the UI update waits for
			// onServiceConnected.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlayerUi();
		}
	}

	/**
	 * The pending values are kept while the system settings screen is open, so onActivityResult
	 * can continue with the storage permission step; Cancel or dismissing the dialog drops them.
	 */
	private void requestWriteSettingsPermission(int mode, int track)
	{
		this.pendingMode = mode;
		this.pendingTrack = track;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						Audio584714.this.pendingMode = -1;
						Audio584714.this.pendingTrack = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen where the user allows this package to modify
						// system settings; request code 50 is matched in onActivityResult.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev845013.app1023658"));
						Audio584714.this.startActivityForResult(intent, 50);
						// Returning without clearing keeps pendingMode and pendingTrack for
						// onActivityResult.
						return;
					}
					default:
					{
						Audio584714.this.pendingMode = -1;
						Audio584714.this.pendingTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Audio584714.this.pendingMode = -1;
				Audio584714.this.pendingTrack = -1;
			}
		});
	}

	/**
	 * Fills the info fields for a stream from the metadata result. Artist, album and year are
	 * cleared so their dialog sections are hidden, and the description comes from the item itself.
	 */
	private void setStreamTrackInfo(AudioItem item, DialogResult info)
	{
		String shoutcastText;

		// DialogResult.empty() is compared by reference, so only that instance counts as no
		// result.
		if (info != null && info != DialogResult.empty())
		{
			String separator = System.getProperty("line.separator");
			// A song title is placed under the item title after two line separators; an empty song
			// title leaves the item title alone.
			this.infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// One line per value: online or offline status from status, current and unique
			// listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			this.infoTitle = item.title;
			shoutcastText = "";
		}

		this.infoShoutcast = shoutcastText;
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = item.description;
	}

	/**
	 * Results can arrive from a task callback, so the dialog work is posted to the handler, which
	 * was created with the activity and therefore runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult info)
	{
		// Clearing these first means a state save before the posted work runs does not record a
		// fetch that is already finished.
		this.infoTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog 3 is removed before the info dialog 2 is shown;
					// infoScrollY is reset so the new content opens at the top.
					Audio584714.this.removeDialog(3);
					Audio584714.this.setStreamTrackInfo(item, info);
					Audio584714.this.infoScrollY = 0;
					Audio584714.this.showingTrackInfo = true;
					Audio584714.this.showDialog(2);
					Audio584714.this.canQueryStream(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other order reset
	 * the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder order)
	{
		ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (btn != null)
		{
			switch (order)
			{
				case SEQUENTIAL:
				{
					btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

	/**
	 * The order is applied to the activity's playlist, shuffling it for SHUFFLE, then to the
	 * service's playlist, then shown on the icon and stored under PLAYLIST_MODE. A null or empty
	 * message shows no toast; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message)
	{
		Playlist servicePlaylist = null;

		if (this.playlist != null)
		{
			this.playlist.playbackOrder = order;

			if (order == Playlist.PlaybackOrder.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;

			// The service's playlist is shuffled only when the activity has no playlist or when
			// hasSameOrder reports the two orders differ.
			if (order == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(order);

		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored by enum name; getShuffleMode parses it back with valueOf.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in inactiveTint, ONE_TRACK the repeat-one icon in activeTint,
	 * ALL_TRACKS the repeat icon in activeTint; any other value falls back to the OFF look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

	/**
	 * The service receives the mode first, then the activity's playlist, the icon, and the
	 * REPEAT_MODE preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE as
	 * which; the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing and the service holds this playlist; otherwise
		// play shows. Each visible case hides the other button, so only one of the pair is on
		// screen.
		int showPause = playing && isPlayingThisPlaylist() ? 1 : 0;

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (showPause != 0)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (showPause != 0)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise it
	 * checks the file at the service's cache path.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A null url is never new; any other url is new unless it equals lastBadStreamUrl.
	 */
	private boolean canQueryStream(String url)
	{
		return url != null && !url.equals(this.lastBadStreamUrl);
	}

	/**
	 * Carries the service's current track over to a newly loaded playlist, then hands that
	 * playlist to the service. The index search is skipped when the service's playlist isEqualTo
	 * the activity's playlist, and the method returns early when the service holds a playlist that
	 * is not the same as the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// Callers assign the new playlist to this.playlist before calling, so this
				// compares the service's playlist with the new one.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					// The service is playing something else, so it keeps its own playlist.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the current item is looked up in the new playlist,
					// first by identity and then by uri, leaving -1 when neither finds it.
					int index = servicePlaylist.getCurrentIndex();

					// For example, if the service's index is 4 but the track playing is found at 2
					// in the new list, index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem current = this.audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so rows and controls built from the new playlist show
				// the service's state.
				newPlaylist.playerState = this.audioService.getState();
			}

			// Also reached when the service had no playlist, so it always ends up holding the new
			// one unless the early return was taken.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		TextView view;

		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		view = this.totalTimeView;

		if (view != null)
		{
			view.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio584714_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the return from the write-settings screen. The result code is not
		// used; canWriteSettings checks the permission directly, and a granted one continues with
		// the storage step only if both pending values are still set.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingMode != -1 && this.pendingTrack != -1)
				{
					this.requestStoragePermission(this.pendingMode, this.pendingTrack);
				}
			}
			else
			{
				this.pendingMode = -1;
				this.pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play hands the playlist to the service and starts the current index, or 0 when there is
		// no playlist, with player type 0.
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.errorCount = 0;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the activity's own current index moves and the rows are redrawn,
			// without starting playback.
			if (this.isPlayingThisPlaylist())
			{
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}

			if (this.playlist != null)
			{
				this.playlist.previous();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingThisPlaylist())
			{
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}

			if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
			// playlist field.
			if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}

			this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = this.getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (mode)
			{
				case OFF:
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Runs in order: inflate the control bar, wire its buttons, set up the list, restore saved
	 * state, read the launch intent, then pick the playlist source. The theme colours come last so
	 * the inflated controls exist when they are tinted.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio584714_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

		// The control bar is a ViewStub that is replaced with the music_controls layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the root id the inflated layout declares.
			stub.setInflatedId(View.NO_ID);

			// If inflation yields no view, the stub is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its own size,
		// letting it skip some layout passes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appLabelResId == -1)
		{
			this.appLabelResId = AppColors.getLabelResId(this);
		}

		boolean restoringTrackInfo;

		// restoringTrackInfo is true when the info dialog was showing or a fetch was pending; it
		// later selects a load max age of 0.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved item means a fetch was under way, which counts as restoring track info.
			if (this.pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();

		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.needsAutoPlay = false;

		// When the manager is not loading, the playlist either comes from the manager (expandable)
		// or is built here from resource arrays with the stored shuffle and repeat modes. While it
		// is loading, the result is awaited and the spinner is shown if it is expanding.
		if (!Audio584714_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio584714_track_types, R.array.Audio584714_track_files);

			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// The MAX_AGE_MILLISECS extra is 86400000 normally and 0 while track info is shown
				// or being restored. The answer arrives as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The path, the owner class name and the stored modes go into the builder before
				// build; refreshList then attaches the adapter.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio584714/playlist_1023658_845013_584714";
				Playlist.Builder filled = builder.addTracks(this, R.array.Audio584714_track_files, R.array.Audio584714_track_titles,
						R.array.Audio584714_track_descriptions, R.array.Audio584714_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.playbackOrder = this.getShuffleMode();
				filled.repeatMode = this.getRepeatMode();
				filled.ownerClass = this.getClass().getName();
				this.playlist = filled.build();
				this.refreshList();
			}
		}
		else
		{
			// Only on a fresh start are the flags recomputed here; after recreation the saved
			// values are kept.
			if (savedInstanceState == null)
			{
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio584714_track_types, R.array.Audio584714_track_files);
			}

			if (Audio584714_PlaylistManager.isExpanding(this))
			{
				this.showRefreshProgress();
			}
		}

		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// "window" is Context.WINDOW_SERVICE; the display rotation is recorded at creation.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();

		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 makes the tints come from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: 2 is the track info dialog and 3 the progress shown while fetching. The
		// framework caches a created dialog, so content is filled in onPrepareDialog each time it
		// is shown.
		switch (id)
		{
			case 2:
			{
				this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in infoDialogView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both ways of closing clear showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						Audio584714.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio584714.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3:
			{
				// Cancelling the progress dialog stops the fetch, forgets the item and removes the
				// cached dialog.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// With no running task the cancel leaves the state as it is.
						if (Audio584714.this.infoTask != null)
						{
							Audio584714.this.infoTask.cancel(true);
							Audio584714.this.infoTask = null;
							Audio584714.this.pendingItem = null;
							Audio584714.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For dialog 2 the content is written only while showingTrackInfo is set and the view
		// exists. Artist, album, year, infoShoutcast and description each hide their heading,
		// divider line and text when empty and show them with the text otherwise.
		if (id == 2)
		{
			if (this.showingTrackInfo && this.infoDialogView != null)
			{
				TextView titleText = (TextView) this.infoDialogView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					String title;

					// A null or empty title shows the track_has_no_title string instead.
					if (this.infoTitle == null || infoTitle.length() <= 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					else
					{
						title = infoTitle;
					}

					titleText.setText(title);
				}

				View artistHeadingView = this.infoDialogView.findViewById(R.id.artist_heading);
				View artistLineView = this.infoDialogView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.infoDialogView.findViewById(R.id.artist_text);

				if (this.infoArtist == null || infoArtist.length() <= 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingView = this.infoDialogView.findViewById(R.id.album_heading);
				View albumLineView = this.infoDialogView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.infoDialogView.findViewById(R.id.album_text);

				if (this.infoAlbum == null || infoAlbum.length() <= 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingView = this.infoDialogView.findViewById(R.id.year_heading);
				View yearLineView = this.infoDialogView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.infoDialogView.findViewById(R.id.year_text);

				if (this.infoYear == null || infoYear.length() <= 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingView = this.infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);

				if (this.infoShoutcast == null || infoShoutcast.length() <= 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingView = this.infoDialogView.findViewById(R.id.description_heading);
				View descriptionLineView = this.infoDialogView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.infoDialogView.findViewById(R.id.description_text);

				if (this.infoDescription == null || infoDescription.length() <= 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}

					return;
				}

				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}

				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView == null)
				{
					return;
				}

				descriptionTextView.setText(infoDescription);
				descriptionTextView.setVisibility(View.VISIBLE);

				// The saved scroll position is reapplied only when the description text view
				// exists and is shown.
				final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					// Posted so the scroll happens after layout, when the ScrollView knows its
					// content height.
					scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, infoScrollY);
						}
					});
				}

				return;
			}

			return;
		}

		// Preparing dialog 3 starts the fetch: a live stream uses RadioMetadataTask, an asset uses
		// AssetMetadataTask on an asset file descriptor, and anything else uses CacheCheckTask
		// with the uri. The task is stored in infoTask so it can be cancelled.
		if (id == 3)
		{
			final AudioItem item = this.pendingItem;

			if (item != null)
			{
				// A live stream's uri is queried only when canQueryStream allows it; otherwise the
				// info dialog opens with the empty result.
				if (item.type.isLiveStream())
				{
					// A live stream's metadata is fetched only when its uri differs from lastBadStreamUrl.
					// For any other stream the dialog opens with an empty result.
					if (canQueryStream(item.uri))
					{
						this.pendingItem = item;
						RadioMetadataTask task = new RadioMetadataTask(new AudioItemDialogListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, DialogResult.empty());
					return;
				}

				this.pendingItem = item;

				ResultCallback listener = new TrackInfoResultCallback(this, item);

				// Assets are read from the playlist folder inside the APK's assets.
				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;

					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A null or empty folder uses the uri alone; folder "audio" with uri
						// "a.mp3" opens "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;

						if (handler != null)
						{
							handler.post(new TrackInfoFallbackTask(this, item));
						}

						return;
					}
				}

				CacheCheckTask task = new CacheCheckTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item there is nothing to fetch, and an error runnable is posted
			// instead.
			if (handler != null)
			{
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Share is always pinned to the action bar. Refresh exists only
	 * for expandable playlists, and a refresh started before the menu existed starts its spinner
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress)
			{
				this.showRefreshProgress();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled and the item and service references dropped before the
		// base class tears down.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Used throughout to decide whether controls act on the service or only on the activity's
	 * playlist; false when either side is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes, such as a position that no longer exists, are ignored.
		if (index < 0)
		{
			return;
		}

		this.playTrack(index);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list's scroll position and the playlist state are written on every pause, so
		// refreshList can restore them.
		this.savePlaybackPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes 1 to 3 match the modes and map to the RingtoneManager sound types, as in
	 * requestStoragePermission. An empty grantResults counts as a denial. pendingTrack is read
	 * here before being reset at the end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingMode = -1;
		this.pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are reloaded on restart: an EXPANDED manager status expands
		// again, SAVED reloads from file with the same max age as onCreate, and other statuses do
		// nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio584714_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only when non-null; onCreate treats its presence as a pending fetch.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is captured only while the info dialog is up; otherwise the key is
		// absent and onCreate reads 0.
		if (this.showingTrackInfo && this.infoDialogView != null)
		{
			View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start cycle: bindRequested blocks a second bind while the first is still
		// connecting, for example after playTrack also bound.
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev845013.app1023658.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers are registered with LocalBroadcastManager, so they see only
		// broadcasts sent inside this process.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev845013.app1023658.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio584714.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Audio584714.PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Runs before the service connects, so the controls first show the no-track state.
		this.updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The blink starts again when the service connects on the next start.
		stopBlinking();

		// Saves the expandable playlist unless the manager is already saving.
		if (this.playlistExpandable && !Audio584714_PlaylistManager.isSaving(this))
		{
			this.savePlaylist();
		}
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// unbindService is called for a pending bind as well as a live one, and both flags reset
		// so the next onStart binds again.
		if (this.serviceBound || this.bindRequested)
		{
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Views are released so the next updatePlayerUi and setTrackTitle find them again; the
		// refresh spinner is removed.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry that matches the stored shuffle mode.
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();
				// Starts at repeat_mode_off, the entry for OFF and any other value; ONE_TRACK and
				// ALL_TRACKS pick their own entries.
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved before expanding, so refreshList can return to it when
			// the expanded playlist arrives.
			case R.id.refresh:
			{
				this.savePlaybackPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Without a playlist these repeat items are not handled here and go to the
				// superclass.
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share:
			{
				// Text comes from the service when it is prepared: its now-playing text wrapped in
				// listening_to unless it equals the no_track placeholder, then the current item's
				// uri after a space when shareable. Otherwise it is built from the playlist's
				// current item. For now-playing "Song" and uri "u" the text is
				// listening_to("Song") followed by " u".
				String text = "";
				if (this.audioService != null && this.audioService.isPrepared())
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += current.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// Empty text falls back to listening_to with the app label.
				String message = text.length() == 0
						? this.getString(R.string.listening_to, new Object[]{AppColors.getLabel(this, this.appLabelResId)}) : text;

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// handled stays false, so after the mode changes the item also goes to
				// super.onOptionsItemSelected.
				this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Unhandled items return what the superclass returns.
		if (!handled)
		{
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The group id carries the action and the item id carries the row index;
		// onContextItemSelected reads both back. An invalid index adds no entries.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info; 1 ringtone, added only with telephony; 2 notification
				// sound; 3 alarm sound; 4 share.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void startBlinking()
	{
		// Start is requested while paused; the blinker's ticks toggle currentTimeView.
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	private final void stopBlinking()
	{
		// Stopping also forces the time visible, so it is never left hidden mid-blink; if the view
		// was never looked up, nothing happens.
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// Sets the seek bar to 0 and the time to 0:00.
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void updateModeIcons()
	{
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call instead of using the cached field. When the
		// service plays this playlist, the controls show its duration, position and title, and the
		// one-second poller starts if it is playing; otherwise they show a disabled, zeroed,
		// no-track state and the rows are redrawn.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);

				String currentTime;
				int pos;

				if (this.audioService.isPrepared())
				{
					// The seek bar's range is the track duration, so positions and seeks share the
					// service's units.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is taken from the service when the view is not cached, no status
					// text exists, or only the placeholder is shown; a title already set by a
					// broadcast is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					pos = this.audioService.getCurrentPosition();

					if (pos == -1)
					{
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					else
					{
						this.seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					}

					this.setCurrentTime(currentTime);

					int duration = this.audioService.getDuration();
					String totalTime;

					if (duration == -1)
					{
						totalTime = "0:00";
					}
					else
					{
						totalTime = TimeFormatter.format(duration);
					}

					this.setTotalTime(totalTime);

					// The poller starts only while playing; it stops itself otherwise.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
					{
						// fromUser excludes the poller's own setProgress calls, so only drags
						// seek; the time label follows the drag even when the service holds
						// another playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar sb)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar sb)
					{
					}
				};

				this.seekBar.setOnSeekBarChangeListener(listener);
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshList()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		Object obj = this.recyclerView.getAdapter();
		PlaylistAdapter adapter;

		// The adapter is created once; later calls give it the new playlist.
		if (obj == null)
		{
			adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio584714);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter) obj;

			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Scrolls to the saved "listIndex", 0 by default; these preferences are the activity's own
		// file, separate from getPrefs.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist and a service, the autoplay request is left for onServiceConnected.
		if (this.playlist != null && this.audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// The requested track starts only when the service is stopped, or paused on
				// another playlist, so a track of this playlist that is already playing or paused
				// is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not it played, so it is acted on at most once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!needsAutoPlay)
				{
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			needsAutoPlay = false;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateTrackContextMenu; -1 goes to the superclass.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
			case 6:
			{
				if (this.playlist != null)
				{
					AudioItem selected = this.playlist.getItem(index);

					if (selected != null)
					{
						selected.type.isLiveStream();
						this.pendingItem = selected;
						this.showDialog(3);
					}
				}
				return true;
			}
			// Groups 1 to 3 need the write-settings permission first; with it, the flow goes
			// straight to the storage permission step, otherwise the settings dialog is shown and
			// onActivityResult continues from there.
			case 1:
			{
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(1, index);
					}
					else
					{
						this.requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			}
			case 2:
			{
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(2, index);
					}
					else
					{
						this.requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			}
			case 3:
			{
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						this.requestStoragePermission(3, index);
					}
					else
					{
						this.requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			}
			// Share builds the text from the chosen row with buildNowPlayingText, falling back to
			// the app label when it is empty.
			case 4:
			{
				if (this.shareEnabled)
				{
					Intent intent = null;
					if (this.playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
					{
						AudioItem selected = this.playlist.getItem(index);
						if (selected != null)
						{
							String text = this.buildNowPlayingText(selected);
							String message = text.length() == 0
									? this.getString(R.string.listening_to, new Object[]{AppColors.getLabel(this, appLabelResId)}) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null)
					{
						this.startActivity(intent);
						return true;
					}
				}
				return true;
			}
			// Group 11 downloads a downloadable, non-live item and plays it when done. The play
			// intent carries index, player type 0, playlist id, the manager's action prefix, the
			// title and a pending intent that reloads the playlist, and it is wrapped in a
			// PendingIntent handed to the cache service.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem selected = this.playlist.getItem(index);

					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						// Request codes come from IdGenerator.next(); PendingIntent.getService
						// returns an existing pending intent when both the request code and the
						// intent match, so different codes keep these apart.
						int requestCode = IdGenerator.next();

						Playlist pl = this.playlist;
						String itemTitle = selected.title;
						Intent playIntent = new Intent("com.mivorio.dev845013.app1023658.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);

						if (pl != null)
						{
							playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_ID", pl.id);
						}

						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_MANAGER_PREFIX", Audio584714_PlaylistManager.getActionPrefix());

						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.TITLE", itemTitle);
						}

						Intent playlistIntent = Audio584714_PlaylistManager.createLoadIntent(this, "Audio584714_playlist.json");
						playIntent.putExtra("com.mivorio.dev845013.app1023658.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							// With the cache service connected the download starts directly;
							// otherwise the same request goes to it as a DOWNLOAD intent with
							// AUTOPLAY extras.
							if (this.cacheService != null)
							{
								this.cacheService.startDownload(selected.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}

							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			// Group 12 downloads without playing, directly or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem selected = this.playlist.getItem(index);

					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						if (this.cacheService != null)
						{
							this.cacheService.download(selected.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.mivorio.dev845013.app1023658.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Group 13 cancels a download and needs a connected cache service.
			case 13:
			{
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem selected = this.playlist.getItem(index);

					if (selected != null)
					{
						this.cacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				return true;
			}
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
			{
				this.playTrack(index);
				break;
			}
			// Pause and stop act only when the row is the service's current track of this
			// playlist, with auto-resume turned off first.
			case 16:
			{
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
				{
					this.audioService.errorCount = 0;
					this.audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
					return true;
				}
				return true;
			}
			case 17:
			{
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
				{
					this.audioService.errorCount = 0;
					this.audioService.setAutoResume(false);

					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
					return true;
				}
				return true;
			}
			// Group 18 clears a track's progress: for the service's current track it also seeks to
			// 0, and for other rows only the cache service's stored progress is reset. Rows are
			// redrawn when either path ran.
			case 18:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean handledClear = false;

					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
					{
						this.audioService.errorCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);

						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						}

						handledClear = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						handledClear = true;
					}

					if (handledClear)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			// Group 19 deletes the cached file, directly or through a DELETE intent.
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem selected = this.playlist.getItem(index);

					if (selected != null)
					{
						if (this.cacheService != null)
						{
							this.cacheService.deleteCachedFile(selected.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.mivorio.dev845013.app1023658.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev845013.app1023658.extra.FROM_URI", selected.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Reached only by the cases that break out of the switch: 11 after a started download, 14
		// and 15.
		getEventName();
		this.getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent pmIntent = new Intent("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.action.LOAD", null, this, Audio584714_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584714_playlist.json");
		pmIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(pmIntent);
	}

	/**
	 * The manager is seeded with an empty playlist carrying path, modes and owner, plus the
	 * resource array ids to expand from. SAVE_AFTER_EXPANDING makes it save the result, and its
	 * PLAYLIST_EXPANDED broadcast hides the spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio584714_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio584714/playlist_1023658_845013_584714";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		// The playlist travels through the manager's static setter, since the intent carries only
		// ids and names.
		Audio584714_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584714_track_files);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584714_track_titles);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584714_track_descriptions);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584714_track_types);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584714_playlist.json");
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * The current playlist is set on the manager before starting it, because the SAVE intent names
	 * only the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.action.SAVE", null, this, Audio584714_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", "Audio584714_playlist.json");
		Audio584714_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Reads REPEAT_MODE from getPrefs, OFF by default. Enum valueOf throws for a stored name that
	 * matches no constant and never returns null, so the fallbacks to the playlist, the service
	 * and OFF run only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode;

		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.repeatMode;
			}

			if (this.audioService != null)
			{
				return this.audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Mirrors getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and last fallback.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.PlaybackOrder order;

		if (prefs != null)
		{
			order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		else
		{
			order = null;
		}

		if (order == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.playbackOrder;
			}

			if (this.audioService != null)
			{
				return this.audioService.getPlaybackOrder();
			}

			order = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return order;
	}

	private void savePlaybackPosition()
	{
		int pos = -1;
		LinearLayoutManager manager = this.layoutManager;
		if (manager != null)
		{
			// -1 means no row is fully visible, and 0 is stored instead.
			pos = manager.findFirstCompletelyVisibleItemPosition();

			if (pos == -1)
			{
				pos = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					// "listIndex" is read back by refreshList; player state and current index are
					// stored only when a playlist exists.
					edit.putInt("listIndex", pos);
					if (this.playlist != null)
					{
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Settings.System.canWrite exists from API 23, where writing system settings became a
		// special permission; earlier versions allow it without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony()
	{
		boolean hasPhone;
		TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");

		// "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as a phone; only
		// PHONE_TYPE_NONE reports none.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhone = true;
		}
		else
		{
			hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * With the refresh item present, the spinner layout replaces its icon and the flag clears;
	 * without it, the flag tells onCreateOptionsMenu to start the spinner later.
	 */
	private void showRefreshProgress()
	{
		boolean startWhenReady;

		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}

		this.refreshInProgress = startWhenReady;
	}

	/**
	 * Restores the refresh icon and clears the pending flag.
	 */
	private void hideRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}

		this.refreshInProgress = false;
	}

	/**
	 * Maps the three RingtoneManager types to their display strings for toasts.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return this.getString(resId);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view is missing, so it is still saved and compared
		// later.
		this.statusText = text;

		TextView view;

		if (this.titleView == null)
		{
			this.titleView = (TextView) findViewById(R.id.track_title);
		}

		view = this.titleView;
		if (view != null)
		{
			view.setText(text);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * themeChecker is static, so all instances share it.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isTheme(this, "material");
	}

	/**
	 * Reconciles cache records with files on disk and with player state, off the main thread, and
	 * returns whether anything changed. activity must be set before execute. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio584714 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && this.activity.cacheService != null)
			{
				// When storage cannot be used, every cached file counts as missing.
				boolean storageReady = NetworkUtils.canUseCache();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (this.activity.audioService != null)
				{
					// For rows of another playlist, AudioItem.empty() stands in as the current
					// item.
					boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < playlistSize && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.uri;
							boolean sameAsCurrent = item.isSameAs(currentItem);

							// A record marked cached whose file is missing is marked not
							// downloaded; a DOWNLOADED record not marked cached becomes downloaded
							// when its file exists and NONE otherwise.
							if (this.activity.cacheService.isAvailable(itemUri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUri);

								if (cacheItem.cached)
								{
									if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName)))
									{
										this.activity.cacheService.setItemDownloaded(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName))
									{
										this.activity.cacheService.setItemDownloaded(itemUri, true);
									}
									else
									{
										this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// A QUEUED item is downloaded when downloads are allowed and it is
								// downloadable and not live; a PLAYING or STREAMING record for any
								// item other than the service's current one becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!activePlaylist || !sameAsCurrent))
								{
									this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (activePlaylist && sameAsCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;

								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										service = this.activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = this.activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// In any other state, such as stopped, the record is left as
									// it is.
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}

									service = this.activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}

								service.setItemStatus(itemUri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the file checks run.
					int playlistSize = this.activity.playlist.size();
					changed = false;

					for (int i = 0; i < playlistSize && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.uri;

							if (this.activity.cacheService.isAvailable(itemUri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUri);

								if (cacheItem.cached)
								{
									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									this.activity.cacheService.setItemDownloaded(itemUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageReady && this.activity.cachedFileExists(cacheItem.fileName))
									{
										this.activity.cacheService.setItemDownloaded(itemUri, true);
									}
									else
									{
										this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObj)
		{
			Boolean result = (Boolean) resultObj;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Audio584714.this.isPlayingThisPlaylist())
			{
				return;
			}
			else if ("com.mivorio.dev845013.app1023658.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.STATE");
				intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch (playerState)
				{
					// Preparing shows the new title and the pause button and zeroes the progress.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					// Stopped resets progress, shows play, and blanks a real title while keeping
					// the placeholder.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					// Playing runs the full updatePlayerUi, which also restarts the one-second
					// poller.
					case Playing:
					{
						isPlayerUiRefreshEnabled();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows play and starts blinking the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Rows are redrawn after any state change so each row can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev845013.app1023658.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and moves both the seek bar and the time.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev845013.app1023658.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
					return;
				}

				isPlayerDebugEnabled();
			}
			else if ("com.mivorio.dev845013.app1023658.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows the no_track placeholder.
				if (text != null && text.length() != 0)
				{
					// While stopped, a real title is blanked rather than replaced.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev845013.app1023658.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev845013.app1023658.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title; TRACK_CHANGED broadcasts change
				// nothing here.
				String error = intent.getStringExtra("com.mivorio.dev845013.app1023658.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev845013.app1023658.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev845013.app1023658.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED triggers expansion, and ERROR with ERROR_EXPANDING hides the spinner; SAVED needs
	 * no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean attachToService = true;

			if ("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// && binds tighter than ||, so the service is kept off the new playlist when it is
				// missing, or when it holds a non-null playlist that is not the same as the
				// activity's current one; this is decided before playlist is replaced.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist loaded = Audio584714_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded playlist, with the stored modes applied, is saved back through
					// the manager.
					savePlaylist();

					if (attachToService)
					{
						// attachToService true implies the service is non-null, so this call needs
						// no null check.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					isPlayerUiRefreshEnabled();
					updatePlayerUi();
					isPlayerDebugEnabled();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}

					isCacheSyncEnabled();
				}

				return;
			}

			// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
			if ("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same checks as LOADED, but without saving, since the expand request already
				// asked the manager to save, and without the UI refresh.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist expanded = Audio584714_PlaylistManager.getCurrentPlaylist();

				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					isCacheSyncEnabled();
				}

				// The spinner is hidden even when no expanded playlist came back.
				hideRefreshProgress();
				return;
			}

			// Only ERROR broadcasts with a STATUS extra get here; the value must name a
			// PlaylistStatus constant.
			if (!"com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS");

				if (statusExtra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						// Only an expansion error hides the spinner; save and load errors change
						// nothing.
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							return;
						}
						default:
						{
							return;
						}
					}
				}
			}
		}
	}

}
