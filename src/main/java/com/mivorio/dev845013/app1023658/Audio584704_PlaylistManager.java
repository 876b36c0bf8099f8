/*
 * Handles playlist requests sent as intents: a load reads a saved playlist file and checks its
 * age, an expand rebuilds the current playlist with extra tracks from string-array resources, and
 * a save writes the current playlist to a file. onHandleIntent sends each request to the matching
 * helper and sets a status first, then reports the outcome as a local broadcast. The loaded or
 * expanded playlist is kept in a static field, so later requests can reach it after this service
 * instance stops. Cancel requests are handled in onStartCommand on the main thread, which reaches
 * the running work through the volatile loader, expander and cancelled fields.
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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The status is written to shared preferences as well as kept
 * in a field, so other components can query it through getStatus without binding to the service.
 */
public class Audio584704_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name adds a suffix to ACTION_PREFIX, so one prefix test matches
	 * all of them; extras use a separate package-based prefix.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev845013.app1023658";
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio584704.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio584704.PlaylistManager.";
	
	/**
	 * The value is the enum constant's name(); getStatus turns it back into the enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// Broadcasts
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, well below the int limit of 2,147,483,647, so the int
	 * product does not overflow before it becomes a long. It applies only when a load intent has
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * The worker thread writes these fields and the main thread reads them in onStartCommand and
	 * onDestroy; volatile makes each write visible to the other thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a cancel intent in onStartCommand; load handling reads it after loading and
	 * expand handling reads it before building.
	 */
	private volatile boolean cancelled;
	
	// Only ever one per process
	private static Playlist currentPlaylist = null;
	
    private LocalBroadcastManager broadcastManager;
    
    
	/**
	 * Receivers can compare a broadcast's action against this prefix to know it came from this
	 * service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0L makes loadPlaylist accept the file whatever its timestamp, so the one-day
	 * default never applies to this intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584704_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. setStatus writes only name() strings, so
	 * the stored value always parses with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null ) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio584704_PlaylistManager() {
		super("Audio584704_PlaylistManager");
	}
	
    /**
     * Returns null when the file is missing, stale, unreadable, or the loader reports cancelled or
     * failed after open. A failed read stores ERROR_LOADING; a cancelled one writes no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
    	// Kept in a field rather than a local so onStartCommand and onDestroy can set its cancel
    	// mode while load runs.
    	loader = new Playlist.Loader();
        
        if (loader != null) {
        	try {
            	// The time is read before load, so the age is measured from the start of the
            	// request and not from the end of the read.
            	long nowMillisecs = System.currentTimeMillis();
            	long lastModifiedMillisecs;
            	long ageMillisecs;
            	
            	loader.load(this, filename);
            	
            	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// Check "freshness" of file
	        		lastModifiedMillisecs = loader.timestamp;
	        		// For example, with maxAge 86,400,000 and a file modified 90,000,000 ms ago,
	        		// the age is above the limit and the result is STALE. A timestamp in the
	        		// future gives a negative age, which is also STALE unless maxAge is 0 or less.
	        		ageMillisecs = nowMillisecs - lastModifiedMillisecs;
	        		
	            	// Are we not checking freshness, or was the file modified recently enough?
	        		// Eg) 1 day means must have been modified in the last 24 hours, 
	        		// ie) modifiedMillisecs > (start - oneDayMillisecs)
	        		if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
	        			// FRESH is stored before AudioService is told, so a status query made from
	        			// that callback already sees the file as fresh.
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        		}
            	} else if (loader.hasFailed()) {
            		// A cancelled load reaches neither branch and leaves the status at LOADING;
            		// onHandleIntent then replaces it with CANCELLED_LOADING.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
        	} catch (FileNotFoundException fnfe) {
        		// This catch must come before the IOException one, because FileNotFoundException
        		// is a subclass and would otherwise be caught as a generic read error.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * EXPANDING counts in both isLoading and isSaving, so a caller that polls either one sees an
	 * expand in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;
		
		status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status;
		
		status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the shared field so onDestroy sees this loader; it leaves the loader alone
        	// while the status is SAVING, so the write is not interrupted.
        	loader = new Playlist.Loader(playlist);
        	if (loader == null) {
        		return;
        	}
        	try {
            	loader.write(this, filename);
            	// SAVED is stored before the broadcast goes out, so receivers that call getStatus
            	// see the finished state.
            	setStatus(PlaylistStatus.SAVED);
            	
            	Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
                
                // The early return keeps a successful save from falling through to the error path
                // below.
                return;
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        	}
        }
        
        // Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError copies the status field into the intent, so ERROR_SAVING has to be set
		// before this call.
		broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set first because broadcastError and the not-loaded broadcast read this
    	// field, not the preferences.
    	this.status = status;
    	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The extras carry the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The volatile fields are copied into locals so each check and the cancel act on the same
    	// object, even if the worker thread replaces a field in the meantime.
    	PlaylistStatus status = this.status;
    	Playlist.Loader loader = this.loader;
    	Playlist.Builder expander = this.expander;
    	
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	String action;
    	String filename;
    	Intent broadcastIntent;
    	long maxAgeMillisecs;
    	
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoading reports true for
            	// the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    				// A cancel wins over the result: even a playlist that loaded is dropped and
    				// reported as CANCELLED_LOADING.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    	                // Cancelled
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    	            } else if (playlist != null) {
    	            	if (playlist != null) {
    		            	broadcastIntent = new Intent();
    	                    broadcastIntent.setAction(PLAYLIST_LOADED);
    	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // The playlist becomes current before the broadcast is sent, so
    	                    // receivers can fetch it at once with getCurrentPlaylist.
    	                    setCurrentPlaylist(playlist);
    	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	                    broadcastManager.sendBroadcast(broadcastIntent);
    	            	}
    	                
    	                return;
    	            } else {
    	            	broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                        return;
    	            }
            	} else {
                	// A missing or empty filename is reported as a load error with no file access.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a current playlist from an earlier load or expand; without one,
            	// the error broadcast carries neither a filename nor an id.
            	Playlist playlist = getCurrentPlaylist();
            	String playlistId = null;
	            Playlist newPlaylist = null;
	            if (playlist != null) {
	            	playlistId = playlist.id;
		        	// Each ID must name a string-array resource, because res.getStringArray is
		        	// called with all four; the default 0 is not a valid resource ID.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off. A null filename still follows the
	            	// boolean extra, and savePlaylist then rejects it, which ends in ERROR_SAVING.
	            	boolean saveAfterExpanding =
	            		(
	            			"".equals(saveFilename)
	            			? false
	            			: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
	            		);
	            	
	            	// The cancel flag is checked before any resources are read, so a cancel that
	            	// arrives earlier skips the build entirely.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else {
	            		if (playlist != null) {
		            		Resources res = getResources();
		            		if (res != null) {
		            			// Stored in the field so a cancel from onStartCommand or onDestroy
		            			// can interrupt addTracks or build.
		            			expander = new Playlist.Builder(playlist.id, playlist.title);
		            			if (expander != null) {
			            			// The four arrays are passed to addTracks in this order,
			            			// presumably matched by position into tracks.
			            			String[] files = res.getStringArray(filesResId);
							        String[] titles = res.getStringArray(titlesResId);
							        String[] descriptions = res.getStringArray(descriptionsResId);
							        String[] trackTypes = res.getStringArray(trackTypesResId);
		    		            	
									// The new playlist keeps the old id and title through the
									// Builder constructor, and takes the link and image URL copied
									// here.
									expander.link = playlist.link;
									expander.imageUrl = playlist.imageUrl;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            			}
		            		}
	            		}
	            	}
	    	            
	    	        // Catches a cancel that arrived during the build
	    	        if (expander != null && expander.isCancelled()) {
	    	           	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	           	broadcastError(null, playlistId);
	    	        } else if (newPlaylist != null) {
	    	           	// EXPANDED is stored before AudioService is notified and before the
	    	           	// broadcast.
	    	           	setStatus(PlaylistStatus.EXPANDED);
	    	           	// Told before the expanded playlist replaces the old one as current.
	    	           	AudioService.onPlaylistExpanded(newPlaylist);
	    	           	if (newPlaylist != null) {
	    			       	broadcastIntent = new Intent();
	    		            broadcastIntent.setAction(PLAYLIST_EXPANDED);
	    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            setCurrentPlaylist(newPlaylist);
	    		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    		            broadcastManager.sendBroadcast(broadcastIntent);
	    	           	}
	
	    	           	// The save runs after the expanded broadcast, so receivers get
	    	           	// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
	    	           	if (saveAfterExpanding) {
	    	           		savePlaylist(newPlaylist, saveFilename);
	    	           	}
	    	        } else {
	    	           	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	           	broadcastError(null, playlistId);
	    	        }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist sets SAVING again itself; storing it here as well covers input that
            	// savePlaylist rejects at once.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The main thread runs this even while onHandleIntent is busy with an earlier intent, so a
    	// cancel takes effect at once instead of waiting in the queue. The cancel intent is still
    	// queued through super, and onHandleIntent ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// stopSelf with no start id stops the service even if other requests are still queued,
    		// and this leads to onDestroy.
    		stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
