package com.mivorio.dev845013.app1023658;

/**
 * A listener to be called after an item has been picked.
 */
final class Audio584706$16
	implements FolderPicker.Listener
{

    /** The instance of <code>Audio584706</code> that created this listener. */
    final Audio584706 this$0;

    /**
     * @param Audio584706 - the instance of <code>Audio584706</code>
     * that is creating this listener
     */
    Audio584706$16(final Audio584706 Audio584706,
    		final AudioItem item) {
        super();

        // item is the entry that a picked result is applied to.
        this$0 = Audio584706;
        this.item = item;
    }


    @Override
    public void onItemPicked(final ItemInfo iteminfo) {
		Audio584706.access$3300(this$0, item, iteminfo);
	}


    @Override
    public void onPickResult(final String currentfolder, final int status) {
    	// A status of -3 and RESULT_OK both record the folder the picker ended in. Any other
    	// status leaves currentFolder unchanged.
    	switch (status) {
    	case -3:
		    this$0.currentFolder = currentfolder;
	    	break;
    	case android.app.Activity.RESULT_OK:
		    this$0.currentFolder = currentfolder;
	    	break;
    	}
    }

    private final AudioItem item;

}
