package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Outcomes go out as intents with "broadcast." actions. The status is also stored
 * in shared preferences so other components can read it through getStatus().
 */
public class Audio584717_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance. EXPAND and SAVE act on it, so they
	 * have nothing to work with until a LOAD succeeds or setCurrentPlaylist() is called.
	 */
	private static Playlist currentPlaylist = null;

	// The playlist loader is held in an instance variable so that it can be cancelled from another thread by calling
	// the onDestroy method.
	private volatile Playlist.Loader loader;

	// The playlist expander is held in an instance variable so that it can be cancelled from another thread by calling
	// the onDestroy method.
	private volatile Playlist.Builder playlistExpander;

	/**
	 * setStatus() keeps this field and the stored STATUS preference in step. The ERROR and
	 * NOT_LOADED intents report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// This flag lets the onStartCommand() method signal the onHandleIntent() thread that it should shut down everything
	// ASAP.
	private volatile boolean cancelled;

	public Audio584717_PlaylistManager () {
		super("Audio584717_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist from a file on disk.
	 *
	 * @param context  Any context.
	 * @param filename path to a playlist file.
	 * @return Intent, ready to be passed to context.startService().
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// The action is built from getActionPrefix(), the same string onHandleIntent() and
		// onStartCommand() compare against.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio584717_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check.
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when loading finished, was neither cancelled nor failed, and the
	 * file passed the age check. Every other path returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or, when cancelled, leaves the status as it was.
	 */
	private Playlist loadPlaylist (String path, long maxAge) {
		loader = new Playlist.Loader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, from a timestamp in the future, also counts as stale. With
					// maxAge 86400000 (one day), a file written 25 hours ago gives age 90000000,
					// so the result is STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieve the current playlist manager status.
	 *
	 * @param context  Any context.
	 * @return current playlist manager status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus response = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the action prefix without its trailing dot. setStatus()
		// must use the same name.
		SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			response = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return response;
	}

	static public String getActionPrefix () {
		return "com.mivorio.dev845013.app1023658.Audio584717.PlaylistManager.";
	}

	/**
	 * Set the currently-loaded playlist.
	 *
	 * @param playlist  the currently-loaded playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		Audio584717_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty path, goes straight to ERROR_SAVING. On success the
	 * status becomes SAVED and a PLAYLIST_SAVED intent carries the filename.
	 */
	private void savePlaylist (Playlist playlist, String path) {
		if ((playlist != null) && (path != null) && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, path);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", path);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we've gotten this far we must have hit an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError (String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set just before, so callers set the status first.
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Tells if the playlist manager is currently expanding a playlist.
	 *
	 * @param context  Any context.
	 * @return true if expanding, false if not.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells if the playlist manager is currently loading a playlist.
	 *
	 * @param context  Any context.
	 * @return true if loading, false if not.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}

	/**
	 * Tells if the playlist manager is currently saving a playlist to a file.
	 *
	 * @param context  Any context.
	 * @return true if saving, false if not.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// Only a loader that is pending or running is marked CANCELLED. The LOAD branch of
		// onHandleIntent() then treats its result as cancelled.
		if ((status != PlaylistStatus.SAVING) && // Don't shut down during saving.
			(loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
				// Without this extra a one-day limit applies: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				// createLoadIntent() passes 0 to turn the check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				if ((path != null) && !"".equals(path)) {
					Playlist playlist = loadPlaylist(path, maxAge);
					// Any cancel signal, even one raised after loading finished, turns the result
					// into CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the intent goes out, so a receiver calling
								// getCurrentPlaylist() gets the new playlist.
								Audio584717_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", path);
								broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
							// them apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", path);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				} else {
					// The FILENAME extra was missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist set by the last LOAD or by setCurrentPlaylist(). Without one
				// the status becomes ERROR_EXPANDING.
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				if (current != null) {
					String currentId = current.id;
					// All four resource IDs must be supplied. 0 is never a valid resource ID, and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one does not, but savePlaylist()
					// then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.Builder(current.id, current.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = current.author;
								playlistExpander.description = current.description;
								playlistExpander.link = current.link;
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancel during expand() wins
					// even if a playlist was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the intent goes out, so receivers calling
							// getCurrentPlaylist() see the expanded playlist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE always writes the currently loaded playlist. The intent supplies only the
				// target filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio584717_PlaylistManager.currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL take effect while
	 * onHandleIntent() is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// This flag is never reset for the life of this instance.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() with no start ID stops the service even with intents still queued.
				// onDestroy() then repeats the cancellation of the loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
