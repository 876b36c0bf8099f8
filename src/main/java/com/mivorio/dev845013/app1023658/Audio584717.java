/*
 * Activity that lists a playlist and shows a track info dialog from each row's context menu. The
 * playlist is requested from Audio584717_PlaylistManager through service intents, and the answers
 * come back as local broadcasts to PlaylistManagerReceiver, which either shows the list or asks
 * for it to be expanded from resource arrays. Choosing track info stores the item and shows
 * progress dialog 3; preparing that dialog starts a metadata task chosen by item type, and the
 * Audio584717_TrackInfo* callbacks or showTrackInfo then fill the track fields and show dialog 2.
 * The track fields and flags survive recreation through the saved instance state.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Track list screen: its playlist comes through Audio584717_PlaylistManager, and a row's context
 * menu shows track info.
 */
public class Audio584717 extends MivorioActivity implements PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Context-menu group of the track info entry; the item id is the row position.
	 */
	private final static int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Name of the file the manager loads from and saves to; the same name goes with both the load
	 * and the expand intents.
	 */
	private final static String PLAYLIST_FILENAME = "Audio584717_playlist.json";
	/**
	 * Prefix of every extra key sent to the manager.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.";

	/**
	 * Non-null only while registered, from onStart until onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Inflated in onCreateDialog(2); it stays null until dialog 2 is first created, which
	 * onSaveInstanceState and onPrepareDialog check for.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of dialog 2's scroll view; it is saved only while the dialog shows and zeroed
	 * for each new info.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in dialog 2; each is set before showDialog(2) and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item chosen from the context menu, read when dialog 3 is prepared; null when no request is
	 * pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	MetadataLoadTask trackInfoTask;
	/**
	 * Stream url that canQueryStream refuses; volatile, so the next read sees the latest write
	 * whatever thread made it.
	 */
	volatile String lastBadStreamUrl;
	private RecyclerView recyclerView;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and its cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	/**
	 * Created as the activity is constructed on the main thread, so runnables posted to it run
	 * there and may touch dialogs.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584717_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// restore the track info dialog; the keys match onSaveInstanceState
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Zero when no offset was saved, since the offset is stored only while dialog 2 shows.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// a saved playlist older than one day is expanded again
		loadPlaylist(24 * 60 * 60 * 1000L);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The null check keeps a repeated onStart from registering a second receiver.
		if (playlistReceiver == null) {
			String prefix = Audio584717_PlaylistManager.getActionPrefix();
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			// Registered with the local broadcast manager, so only broadcasts sent through it
			// within this process arrive.
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistReceiver != null) {
			// Unregistering in onStop means playlist answers that arrive while the activity is
			// stopped are not received.
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// nothing is delivered to this instance after the fetch is cancelled
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);
		// Cleared even when no task ran, so no pending item outlives the activity.
		clearTrackInfoRequest();
		super.onDestroy();
	}

	/**
	 * A fetch still running is not saved; the progress dialog restored after recreation then finds
	 * no item and reports that no track info could be had.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// the scroll offset is only read while dialog 2 shows
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				// Read from the live view here, since the field is otherwise updated only when new
				// info is shown.
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * The result comes back as a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Explicit intent to the manager service with the LOAD action; the filename and maximum
		// age tell it which file to read and how old that file may be.
		Intent serviceIntent = new Intent(Audio584717_PlaylistManager.getActionPrefix() + "action.LOAD",
										  null,
										  this,
										  Audio584717_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Sends the expand request with the resource arrays that describe the tracks and asks the
	 * manager to save the result. The template playlist is handed over first through the static
	 * setter.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(Audio584717_PlaylistManager.getActionPrefix() + "action.EXPAND",
										  null,
										  getApplicationContext(),
										  Audio584717_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio584717/playlist_1023658_845013_584717";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.ownerClass = getClass().getName();
		// The template is set before startService, so it is already in place when the service
		// handles EXPAND.
		Audio584717_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio584717_track_files);
		serviceIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio584717_track_titles);
		serviceIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio584717_track_descriptions);
		serviceIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio584717_track_types);
		serviceIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on the first call and swaps the list into it afterwards.
	 */
	private void refreshPlaylistView() {
		// There is nothing to fill before onCreate has found the list.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// no selection listener: a tap does nothing here, rows offer only their context menu
			recyclerView.setAdapter(new PlaylistAdapter(this,
														null,
														this,
														playlist,
														R.layout.audio_list_row_audio584717));
		}
		else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Runs on the main thread, because local broadcasts are delivered there, so it can touch the
	 * view directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String prefix = Audio584717_PlaylistManager.getActionPrefix();

			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist loaded = Audio584717_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the current list and view as they are.
				if (loaded != null) {
					playlist = loaded;
					refreshPlaylistView();
				}
			}
			// no saved file, or a stale one: build it again from the resource arrays
			else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Out-of-range positions add neither an entry nor a header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The row position becomes the item id so onContextItemSelected can fetch the same
				// item through getItemId.
				menu.add(CONTEXT_MENU_TRACK_INFO,                               // group
						 position,                                  			// item ID
						 Menu.NONE,                                             // order
						 R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the track info group is handled here; everything else goes to the superclass.
		if (item.getGroupId() == CONTEXT_MENU_TRACK_INFO && playlist != null) {
			AudioItem trackItem = playlist.getItem(item.getItemId());
			if (trackItem != null) {
				// onPrepareDialog(3) reads the item to start the fetch
				pendingTrackItem = trackItem;
				showDialog(3);
			}
			// True even when the item is gone, so the selection still counts as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * False for null and for the stream whose status page failed.
	 */
	private boolean canQueryStream(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * The fetch is over; the task and its item are dropped.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Dialog 2 opens at the top of its new content.
	 */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives a stream's status result. The dialog work is posted to the main handler: the
	 * progress dialog 3 is removed before info dialog 2 is shown. With a result, the server's song
	 * title follows the item title after a blank line. Status 0 is shown as offline and any other
	 * value as online.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult result) {
		// Cleared at once on the calling thread, before the dialog work is posted.
		clearTrackInfoRequest();

		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				String lineSep = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The shared empty result counts as no result, so the dialog then shows only the
				// item title and description.
				if (result != null && result != DialogResult.empty()) {
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
					// Five lines, each from a string resource: status, current and unique
					// listeners, peak, maximum, then bitrate; for example, status 1 picks the
					// online string and status 0 the offline one.
					trackInfoShoutcast = new StringBuilder()
							.append(getString(result.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)).append(lineSep)
							.append(getString(R.string.metadata_current_listeners,
									Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
							.append(getString(R.string.metadata_peak_listeners,
									Integer.valueOf(result.peakListeners))).append(lineSep)
							.append(getString(R.string.metadata_max_listeners,
									Integer.valueOf(result.maxListeners))).append(lineSep)
							.append(getString(R.string.metadata_bitrate,
									Integer.valueOf(result.bitrate))).toString();
				}
				// This path never has tag fields, so artist, album and year are always emptied.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				resetTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is shown while the metadata is fetched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:		// track info
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// children; it is inflated anew each time dialog 2 is created.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Dismissing through either the button or cancel clears the flag,
								// so onPrepareDialog and the saved state no longer treat dialog 2
								// as showing.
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
						// cancelling also cancels the running fetch and clears its item
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearTrackInfoRequest();
							// Removing the dialog rather than only dismissing it makes the next
							// showDialog(3) create a fresh progress dialog.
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
	 * Dialog 2 is filled from the fields. Preparing dialog 3 starts the fetch, chosen by item type,
	 * whose results go to the Audio584717_TrackInfo* classes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// each section is hidden together with its heading and divider when its text is empty
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

				// restore the saved scroll position once laid out
				final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				scroll.post(new Runnable() {
					@Override
					public final void run() {
						scroll.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
		else if (id == 3) {
			// Read once, and the fetch captures this local, so clearing pendingTrackItem later
			// does not affect the running request.
			final AudioItem item = pendingTrackItem;
			// with no pending item, dialog 3 is removed and the failure is shown
			if (item == null) {
				mainHandler.post(new Audio584717_TrackInfoErrorTask(this));
				return;
			}
			// live streams get their metadata from the stream server
			if (item.type.isLiveStream()) {
				// A stream whose url is null or has failed before is not queried again; its info
				// is shown with the empty result instead.
				if (canQueryStream(item.uri)) {
					RadioMetadataTask task = new RadioMetadataTask(new Audio584717_TrackInfoListener(this, item));
					// Kept before execute so that a cancel from dialog 3 or onDestroy can reach
					// it.
					trackInfoTask = task;
					task.execute(item.uri);
					return;
				}
				// The empty result gives title and description only, through the same posted path.
				showTrackInfo(item, DialogResult.empty());
				return;
			}
			if (item.isAsset()) {
				try {
					// Assets sit under the playlist folder when one is set. For example, folder
					// "tracks" and file "a.mp3" open "tracks/a.mp3".
					String subfolder = playlist.folder;
					String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + item.uri : item.uri;
					// openFd throws IOException for a missing asset and also for a compressed one,
					// and either case leads to the fallback.
					AssetFileDescriptor fd = getAssets().openFd(path);
					AssetMetadataTask task = new AssetMetadataTask(new Audio584717_TrackInfoResultCallback(this, item));
					trackInfoTask = task;
					task.execute(fd);
				}
				catch (IOException ioe) {
					// the info is shown without tags
					mainHandler.post(new Audio584717_TrackInfoFallbackTask(this, item));
				}
				return;
			}
			// For an item that is neither a stream nor an asset, the uri goes to a cache check,
			// whose results arrive through the same result callback as assets.
			CacheCheckTask task = new CacheCheckTask(new Audio584717_TrackInfoResultCallback(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows heading, divider and text of one section when its text is non-empty, and hides all
	 * three otherwise.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both count as empty.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = (TextView) trackInfoView.findViewById(textId);
		// The text is set even when hidden, so the views never keep an earlier item's value.
		view.setText(text);
		view.setVisibility(visibility);
	}
}
