/*
 * Runnable that shows Audio584709's INFO_DIALOG for an item whose metadata could not be read,
 * after dropping the waiting dialog and the pending task and item.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584709_TrackInfoFallbackTask implements Runnable
{
    final Audio584709 audio;
    final AudioItem item;
    
    Audio584709_TrackInfoFallbackTask(final Audio584709 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Same display as onTrackInfo with no track info: only title and description come from the
     * item, and the other fields are emptied.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio584709.WAITING_DIALOG);
        // Task and pending item are both cleared, so nothing still points at the finished lookup.
        this.audio.metadataTask = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.pendingItem = null;
        // Set before showDialog, whose onPrepareDialog call runs within it.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio584709.INFO_DIALOG);
    }
}
