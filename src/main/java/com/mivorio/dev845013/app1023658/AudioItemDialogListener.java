package com.mivorio.dev845013.app1023658;

/**
 * Listener for the stream metadata loaded for an audio item.
 */
final class AudioItemDialogListener implements MetadataLoadTask.Listener {
    final Audio584714 owner;
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param audioItem the audio item to which this listener applies.
     * @param ownerActivity owner activity requiring notification of the dialog result
     */
    AudioItemDialogListener(final Audio584714 ownerActivity, final AudioItem audioItem) {
        owner =ownerActivity;
        item = audioItem;
    }

    /**
     * Responds to a failed lookup.
     *
     * @param url  the queried url
     * @param code the error code
     */
    @Override
    public final void onError(final String url, final int code) {
        // ERROR_BAD_HTML and ERROR_NO_STATUS_PAGE keep the url in owner.lastBadStreamUrl; any
        // other code leaves it unchanged.
        switch (code) {
            case MetadataLoadTask.ERROR_BAD_HTML:
            case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadStreamUrl = url;
                break;
 			default:
                break;
        }
    }

    /**
     * Handles the loaded metadata.
     *
     * @param result the loaded metadata
     */
    @Override
    public final void onMetadataLoaded(final DialogResult result) {
        // Passes along the item this listener was built for, so one owner activity can handle
        // lookups for many items.
        owner.showTrackInfo(item, result);
    }
}
