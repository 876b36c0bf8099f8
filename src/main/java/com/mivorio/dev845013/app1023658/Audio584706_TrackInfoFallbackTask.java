/*
 * Runnable that opens the DIALOG_TRACK_INFO dialog of an Audio584706 screen for an item whose tags
 * could not be read. It fills the title and description from the item and blanks the other fields.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Run after track info has failed to be obtained.
 * <br><br>
 *
 */
final class Audio584706_TrackInfoFallbackTask
	implements Runnable
{

    /** The instance of <code>Audio584706</code> that created this
     * <code>Runnable</code>. */
    final Audio584706 activity;

    /**
     * @param activity - the instance of <code>Audio584706</code>
     * that is creating this <code>Runnable</code>
     */
    Audio584706_TrackInfoFallbackTask(final Audio584706 activity,
    		final AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }


	@Override
	public void run() {
		// Same field values as a null result in Audio584706_TrackInfoResultCallback, except that the
		// scroll offset is reset here before the fields are set rather than after.
		activity.removeDialog(Audio584706.DIALOG_TRACK_INFO_PROGRESS);
		// The ended task is dropped here; gettingTrackItem is cleared further down, before the
		// dialog opens.
		activity.trackInfoTask = null;
		activity.trackInfoScrollY = 0;
	    activity.trackTitle = item.title;
	    activity.trackArtist = "";
    	activity.trackAlbum = "";
    	activity.trackYear = "";
	    activity.trackShoutcast = "";
	    activity.trackDescription = item.description;
	    // Cleared so the screen no longer points at the item of the ended lookup.
	    activity.gettingTrackItem = null;
	    activity.showingTrackInfo = true;
	    activity.showDialog(Audio584706.DIALOG_TRACK_INFO);
	}

	/**
	 * The item whose title and description fill the dialog; it is set once, in the constructor.
	 */
	private final AudioItem item;
}
