/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks read from
 * string-array resources, and saves a playlist to a file, each on its worker thread one intent at
 * a time. Each step writes its progress to a private SharedPreferences status, so other components
 * can poll it through getStatus and the is* helpers, and reports its outcome as a local broadcast.
 * The static currentPlaylist carries a result between steps: a load or expand replaces it, and
 * expand and save read it. Cancel intents are caught in onStartCommand on the main thread, so they
 * can stop work that the worker thread is running.
 */
package com.mivorio.dev845013.app1023658;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584714_PlaylistManager extends IntentService {
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError and the not-loaded
	 * broadcast read this field, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or builder
	 * that the worker thread is using and can cancel it. savePlaylist also replaces the loader, so
	 * a cancel then targets the write.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expand, and it is the input to expand and save.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	private static final String STATUS_PREF_KEY = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	private static final String EXTRA_PREFIX = "com.mivorio.dev845013.app1023658.PlaylistManager.extra.";
	public static final String MAX_AGE_MILLIS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	public static final String STATUS_KEY = EXTRA_PREFIX + "STATUS";
	public static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.action.";
	protected static final String LOAD_ACTION = INTENT_ACTION_PREFIX + "LOAD";
	protected static final String EXPAND_ACTION = INTENT_ACTION_PREFIX + "EXPAND";
	protected static final String SAVE_ACTION = INTENT_ACTION_PREFIX + "SAVE";
	public static final String CANCEL_ACTION = INTENT_ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev845013.app1023658.Audio584714.PlaylistManager.broadcast.";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio584714_PlaylistManager() {
		super("Audio584714_PlaylistManager");
	}	

	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio584714_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			String statusName = pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Includes the current status, so receivers can tell which step failed, for example
	 * CANCELLED_LOADING or ERROR_SAVING.
	 */
	private void broadcastError (String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(Audio584714_PlaylistManager.STATUS_KEY, this.status.name());
    	if (filename != null) errorIntent.putExtra(FILENAME_KEY, filename);
    	if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
    	broadcastManager.sendBroadcast(errorIntent);		
	}

	// A max age of 0 disables the staleness check when loading.
	static Intent createLoadIntent(final Context context, final String filename) {
		// Names this class explicitly, so the intent is delivered to this service whatever
		// receivers exist for the action.
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio584714_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_KEY, filename);
		loadIntent.putExtra(MAX_AGE_MILLIS_KEY, 0L);
		
		return loadIntent;
	}

	/**
	 * Returns null on a stale, missing, failed or cancelled load, and the status records which
	 * case occurred. The time is read before load runs, so the time spent loading does not add to
	 * the file's age. AudioService is told of the playlist before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.Loader();
		if (loader != null) {		
			try {			
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the one-day default, a file written 90000000 ms ago has age 90000000 >
					// 86400000 and is STALE. A timestamp in the future (age < 0) is stale too. A
					// maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {					
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		// Each broadcast path uses this instance, so no broadcast can be sent before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_KEY);
				
				// Defaults to one day when the extra is absent; intents from createLoadIntent
				// carry 0 and skip the age check.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLIS_KEY, DEFAULT_MAX_AGE_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The expander check means a builder cancelled during an earlier expand on
					// this same instance also makes this load count as cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	    				if (playlist != null) {
	    					if (playlist != null) {
		    			    	Intent loadedIntent = new Intent();
		    			    	loadedIntent.setAction(PLAYLIST_LOADED);
		    			    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			    	// Set before the broadcast so receivers that call
		    			    	// getCurrentPlaylist see the new playlist.
		    			    	currentPlaylist = playlist;
		    			    	loadedIntent.putExtra(FILENAME_KEY, filename);
		    			    	loadedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
		    			    	broadcastManager.sendBroadcast(loadedIntent);
	    					}	    						
	    				} else {
	    			    	// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
	    			    	Intent notLoadedIntent = new Intent();
	    			    	notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
	    			    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    	notLoadedIntent.putExtra(Audio584714_PlaylistManager.STATUS_KEY, status.name());
	    			    	notLoadedIntent.putExtra(FILENAME_KEY, filename);
	    			    	broadcastManager.sendBroadcast(notLoadedIntent);
	    				}		
	    						
	        		} else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}   										
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(FILENAME_KEY);
					// An empty filename turns saving off. A null filename still sets the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					Playlist expanded = null;
				
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
	                    Resources res = getResources();
	                    if (res != null) {
		                	// The builder takes the id and title, and the next lines copy the
		                	// other metadata, so the expanded playlist keeps the original's
		                	// details. The four arrays go to addTracks in the order files, titles,
		                	// descriptions, track types.
		                	this.expander = new Playlist.Builder(playlist.id, playlist.title);
		                	if (this.expander != null) {
			                    String[] files = res.getStringArray(filesResId);
			                    String[] titles = res.getStringArray(titlesResId);
			                    String[] descriptions = res.getStringArray(descriptionsResId);
			                    String[] trackTypes = res.getStringArray(trackTypesResId);
			                    
			                    this.expander.description = playlist.description;
			                    this.expander.link = playlist.link;
			                	this.expander.author = playlist.author;
			                	this.expander.imageUrl = playlist.imageUrl;
		                    	
			                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
	                    }
					}
				
					// Cancellation is checked before the result, so a build that was cancelled
					// part way is reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist switches to it only
						// below.
						AudioService.onPlaylistExpanded(expanded);
																				
					    if (expanded != null) {
					    	Intent expandedIntent = new Intent();
					    	expandedIntent.setAction(PLAYLIST_EXPANDED);
					    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = expanded;
					    	expandedIntent.putExtra(PLAYLIST_ID_KEY, expanded.id);
					    	broadcastManager.sendBroadcast(expandedIntent);						
					    }

						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(FILENAME_KEY) 
				);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
		
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a load or expand that is already running. The cancel intent is still passed to super and
		// queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service stops, onDestroy cancels any loader or builder that is still
				// running or pending.
				stopSelf();
			} 
		}

		return super.onStartCommand (intent, flags, startId);
	} 

	/**
	 * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// A loader built around the playlist does the writing and replaces the field, so a
			// later cancel targets this write.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {		
				try {
					loader.write(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	
	    	    	Intent savedIntent = new Intent();
	    	    	savedIntent.setAction(PLAYLIST_SAVED);
	    	    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	savedIntent.putExtra(FILENAME_KEY, filename);
	    	    	broadcastManager.sendBroadcast(savedIntent);

	    	    	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding (final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading (final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving (final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onDestroy () {
		// Skipped while the status is SAVING, so a write under way is not told to cancel when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
}
