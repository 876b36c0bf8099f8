/*
 * Listener for a stream-status lookup on an Audio584706 screen. A loaded result goes, with its
 * item, to the activity's showTrackInfo, and two error codes record the failing url.
 */
package com.mivorio.dev845013.app1023658;

/**
 * A listener to be called after stream metadata has been loaded.
 */
final class Audio584706_TrackInfoListener
	implements MetadataLoadTask.Listener
{

    /** The instance of <code>Audio584706</code> that created this listener. */
    final Audio584706 activity;

    /**
     * @param activity - the instance of <code>Audio584706</code>
     * that is creating this listener
     */
    Audio584706_TrackInfoListener(final Audio584706 activity,
    		final AudioItem item) {
        super();

        // item is the entry that a loaded result is applied to.
        this.activity = activity;
        this.item = item;
    }


    @Override
    public void onMetadataLoaded(final DialogResult result) {
		// The result is handed over with the item captured at construction, not with whatever item
		// is current now.
		activity.showTrackInfo(item, result);
	}


    @Override
    public void onError(final String url, final int code) {
    	// ERROR_NO_STATUS_PAGE and ERROR_BAD_HTML both record the url in lastBadStreamUrl. Any other
    	// code leaves lastBadStreamUrl unchanged.
    	switch (code) {
    	case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
		    // The url is stored as given; a null url clears lastBadStreamUrl.
		    activity.lastBadStreamUrl = url;
	    	break;
    	case MetadataLoadTask.ERROR_BAD_HTML:
		    activity.lastBadStreamUrl = url;
	    	break;
    	}
    }

    /**
     * The item the lookup was started for; it is set once, in the constructor.
     */
    private final AudioItem item;

}
