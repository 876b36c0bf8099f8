package com.mivorio.dev845013.app1023658;

/**
 * A listener to be called after stream metadata has been loaded.
 */
final class Audio584706_TrackInfoListener
	implements MetadataLoadTask.Listener
{

    /** The instance of <code>Audio584706</code> that created this listener. */
    final Audio584706 this$0;

    /**
     * @param Audio584706 - the instance of <code>Audio584706</code>
     * that is creating this listener
     */
    Audio584706_TrackInfoListener(final Audio584706 Audio584706,
    		final AudioItem item) {
        super();

        // item is the entry that a loaded result is applied to.
        this$0 = Audio584706;
        this.item = item;
    }


    @Override
    public void onMetadataLoaded(final DialogResult iteminfo) {
		this$0.showTrackInfo(item, iteminfo);
	}


    @Override
    public void onError(final String currentfolder, final int status) {
    	// A status of -3 and RESULT_OK (-1) both record the url in lastBadHtml. Any other
    	// status leaves lastBadHtml unchanged.
    	switch (status) {
    	case -3:
		    this$0.lastBadHtml = currentfolder;
	    	break;
    	case android.app.Activity.RESULT_OK:
		    this$0.lastBadHtml = currentfolder;
	    	break;
    	}
    }

    private final AudioItem item;

}
