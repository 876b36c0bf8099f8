/*
 * ResultCallback for tag lookups on an Audio584706 screen. It removes the progress dialog, ends
 * the lookup, copies the item's title and description and any tags into the activity's track
 * fields, and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev845013.app1023658;

/**
 * A <code>ResultCallback</code> instance is to be called after
 * track info has been obtained (or attempted).
 * <br><br>
 *
 */
final class Audio584706_TrackInfoResultCallback
	implements ResultCallback {

    /** The instance of <code>Audio584706</code> that created this
     * <code>ResultCallback</code> instance. */
    final Audio584706 activity;

    /**
     * @param activity - the instance of <code>Audio584706</code>
     * that is creating this <code>ResultCallback</code> instance
     */
    Audio584706_TrackInfoResultCallback(final Audio584706 activity,
    		final AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }


    @Override
    public void onTrackInfo(final TrackInfo trackinfo) {
		activity.removeDialog(Audio584706.DIALOG_TRACK_INFO_PROGRESS);
		// Dropping the task first means nothing is left to cancel for a lookup that has already
		// finished.
		activity.trackInfoTask = null;
	    activity.trackTitle = item.title;
	    // A null trackinfo is not treated as a failure. The title and description still come from
	    // the item, and artist, album and year are blanked so values from an earlier track are not
	    // shown.
	    if (trackinfo != null) {
	    	activity.trackArtist = trackinfo.artist;
	    	activity.trackAlbum = trackinfo.album;
	    	activity.trackYear = trackinfo.year;
	    } else {
	    	activity.trackArtist = "";
	    	activity.trackAlbum = "";
	    	activity.trackYear = "";
	    }
	    // Always cleared, since this path never has stream metadata.
	    activity.trackShoutcast = "";
	    activity.trackDescription = item.description;
	    // gettingTrackItem is cleared only after the fields are filled; the item itself is kept in
	    // this callback.
	    activity.gettingTrackItem = null;
	    activity.showingTrackInfo = true;
	    activity.trackInfoScrollY = 0;
	    // Every field and the scroll offset are set before this call, so the dialog shows this
	    // item from its top.
	    activity.showDialog(Audio584706.DIALOG_TRACK_INFO);
	}

	/**
	 * The item whose title and description go into the dialog, whatever trackinfo holds.
	 */
	private final AudioItem item;

}
