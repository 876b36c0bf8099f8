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
    final Audio584706 this$0;

    /**
     * @param Audio584706 - the instance of <code>Audio584706</code>
     * that is creating this <code>Runnable</code>
     */
    Audio584706_TrackInfoFallbackTask(final Audio584706 Audio584706,
    		final AudioItem item) {
        super();

        this$0 = Audio584706;
        this.item = item;
    }


	@Override
	public void run() {
		// Same field values as a null result in Audio584706_TrackInfoResultCallback, except that the
		// scroll offset is reset here before the fields are set rather than after.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoScrollY = 0;
	    this$0.trackTitle = item.title;
	    this$0.trackArtist = "";
    	this$0.trackAlbum = "";
    	this$0.trackYear = "";
	    this$0.trackShoutcast = "";
	    this$0.trackDescription = item.description;
	    this$0.gettingTrackItem = null;
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}

	private final AudioItem item;
}
