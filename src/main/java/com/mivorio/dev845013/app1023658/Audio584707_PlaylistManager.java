/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a stored playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from string-array resources,
 * and SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or builder and stops the service. Each job records its
 * progress as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * static helpers such as isLoading can report it to any component. The loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come
 * first. Results go out as local broadcasts, and AudioService is told directly of loads and
 * expansions.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584707_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this field rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read by the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the running job so that onStartCommand and onDestroy, on the main thread, can cancel
	 * it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	
	public Audio584707_PlaylistManager() {
		super("Audio584707_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for the given file, with a max age that makes the stored file load
	 * whatever its age.
	 */
	static Intent createLoadIntent( Context context, String filename) {
		
		Intent intent = new Intent();
		intent.setClass(context, Audio584707_PlaylistManager.class);
		intent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns null for a stale, missing, unreadable or cancelled file. If the header read was
	 * cancelled, no status is set here and the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				// The age is measured from the moment before the read starts, not from when it
				// ends.
				loader.load(this, filename);
				
				if ( (!loader.isCancelled()) && (!loader.hasFailed()) ) {
					final long age = now - loader.timestamp;
		
					// With the one-day default of 86400000, a timestamp 90000000 ms old is STALE,
					// and so is a timestamp later than now, which gives a negative age.
					if ( (maxAgeMillis > 0) && ( (age < 0) || (age > maxAgeMillis) )) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
				
						result = loader.getPlaylist(this);
				
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {

				e.printStackTrace();
			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	

	/**
	 * Reads the persisted status, so it answers without a running service; it gives UNKNOWN until
	 * any status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager", MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	/**
	 * Matches the start of the action and broadcast strings, but not the extra keys, which lack
	 * the Audio584707 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Accepts only a non-null playlist and a non-empty filename; those cases and any IOException
	 * end with ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is stored in the field so that onDestroy can see a save is running and
			// leave it alone.
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

	
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name as the reason, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also reports true here, as it does in isLoading.
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// an unfinished load is stopped unless a save is in progress
		if ( status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ( (loader.isRunning()) || (loader.isPending()) ) {
					loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
				}
			}
		}
		if (expander != null) {
			if ( (expander.isRunning()) || (expander.isPending()) ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.LOAD".equals(action)) {
				
				 setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day is treated as STALE.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
				// A missing name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
				if ( (filename == null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				
					broadcastError(filename, null);
						
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel takes precedence over the result: even a loaded playlist is dropped and
				// CANCELLED_LOADING is reported.
				if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) {
				
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				else if (playlist != null) {
				
					if (playlist != null) {
						final  Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist get the new playlist.
						setCurrentPlaylist(playlist);
				
						broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				
			}
			else if ("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.EXPAND".equals(action)) {
				
				 setStatus(PlaylistStatus.EXPANDING);
				 
				 // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist;
				 // without one it fails at once.
				 final Playlist playlist = getCurrentPlaylist();
				 if (playlist == null) {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
						
					 broadcastError(null, null);
						
					 return;
				 }
					// Kept so that the cancel and error broadcasts below can name the playlist.
					String playlistId  = playlist.id;

				// Each id is 0 when its extra is absent, yet all four are passed to getStringArray
				// below, so each extra must name a string-array resource.
				final int filesResId 			= intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId 			= intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId 	= intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId 		= intent.getIntExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename 			= intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME");
				// An empty filename turns off the save; a missing one does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean alsoSave			= (("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
				Playlist expandedPlaylist = null;
				Resources resources = null;

				// Checked before the resources are read, so a cancel that came earlier skips the
				// build.
				if (cancelled) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
					 broadcastError(null, playlist.id);

					 return;
				}
				else if (playlist != null) {
					resources = getResources();
					
					if (resources != null) {
						// The new playlist keeps the id, title, description, image, author and
						// link of the current one, and only its tracks come from the resource
						// arrays.
						expander = new Playlist.Builder(playlist.id, playlist.title);
					
						if (expander != null) {
							String[] filenames 			= resources.getStringArray(filesResId);
							String[] titles 			= resources.getStringArray(titlesResId);
							String[] descriptions 		= resources.getStringArray(descriptionsResId);
							String[] trackTypesStrings 	= resources.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;

							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypesStrings).build();
						}
					}
				}
				
				// Checked after build, so a cancel during the build overrides any playlist it
				// returned.
				if ( (expander != null) && (expander.isCancelled()) ) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 
					 broadcastError(null, playlistId);
					
					 return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// As with LOAD, the playlist is stored before the broadcast so that
						// receivers can fetch it.
						setCurrentPlaylist(expandedPlaylist);

						broadcastIntent.putExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on this worker thread and reports its own SAVED or
					// ERROR_SAVING status and broadcast.
					if (alsoSave) {
						savePlaylist(expandedPlaylist, filename);
						
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
					
					return;
				}
			}
			else if ("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist, savePlaylist records ERROR_SAVING and sends an ERROR
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev845013.app1023658.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// This runs on the main thread, so a cancel reaches the loader and builder while
			// onHandleIntent is still busy, instead of waiting in the queue behind the job.
			if ("com.mivorio.dev845013.app1023658.Audio584707.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
