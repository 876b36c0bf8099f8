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
    final Audio584706 this$0;

    /**
     * @param Audio584706 - the instance of <code>Audio584706</code>
     * that is creating this <code>ResultCallback</code> instance
     */
    Audio584706_TrackInfoResultCallback(final Audio584706 Audio584706,
    		final AudioItem item) {
        super();

        this$0 = Audio584706;
        this.item = item;
    }


    @Override
    public void onTrackInfo(final TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
	    this$0.trackTitle = item.title;
	    // A null trackinfo is not treated as a failure. The title and description still come from
	    // the item, and artist, album and year are blanked so values from an earlier track are not
	    // shown.
	    if (trackinfo != null) {
	    	this$0.trackArtist = trackinfo.artist;
	    	this$0.trackAlbum = trackinfo.album;
	    	this$0.trackYear = trackinfo.year;
	    } else {
	    	this$0.trackArtist = "";
	    	this$0.trackAlbum = "";
	    	this$0.trackYear = "";
	    }
	    // Always cleared, since this path never has stream metadata.
	    this$0.trackShoutcast = "";
	    this$0.trackDescription = item.description;
	    this$0.gettingTrackItem = null;
	    this$0.showingTrackInfo = true;
	    this$0.trackInfoScrollY = 0;
	    this$0.showDialog(2);
	}

	private final AudioItem item;

}
