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
    public void onMetadataLoaded(final DialogResult iteminfo) {
		activity.showTrackInfo(item, iteminfo);
	}


    @Override
    public void onError(final String currentfolder, final int status) {
    	// A status of -3 and RESULT_OK (-1) both record the url in lastBadHtml. Any other
    	// status leaves lastBadHtml unchanged.
    	switch (status) {
    	case -3:
		    activity.lastBadHtml = currentfolder;
	    	break;
    	case android.app.Activity.RESULT_OK:
		    activity.lastBadHtml = currentfolder;
	    	break;
    	}
    }

    private final AudioItem item;

}
