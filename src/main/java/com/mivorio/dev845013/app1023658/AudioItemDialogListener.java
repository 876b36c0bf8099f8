package com.mivorio.dev845013.app1023658;

import android.content.DialogInterface;

/**
 * Listener for the results of a dialog shown for an audio item.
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
     * Responds to a dialog button click.
     *
     * @param dialogText the text from the dialog
     * @param which      which button was clicked
     */
    @Override
    public final void onError(final String dialogText, final int which) {
        // Positive and neutral clicks keep the dialog text in owner.lastHtml; any other button
        // leaves it unchanged.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                owner.lastHtml = dialogText;
                break;
 			default:
                break;
        }
    }

    /**
     * Handles the dialog result.
     *
     * @param result the dialog result
     */
    @Override
    public final void onMetadataLoaded(final DialogResult result) {
        // Passes along the item this listener was built for, so one owner activity can handle
        // dialogs for many items.
        owner.showTrackInfo(item, result);
    }
}
