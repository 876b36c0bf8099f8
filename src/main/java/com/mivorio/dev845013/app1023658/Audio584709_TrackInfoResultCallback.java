/*
 * Applies a tag lookup result for one captured item to Audio584709's track info fields, then opens
 * INFO_DIALOG; a null result still opens the dialog, with only title and description filled.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584709_TrackInfoResultCallback implements ResultCallback
{
    final Audio584709 audio;
    final AudioItem item;
    
    Audio584709_TrackInfoResultCallback(final Audio584709 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Removes WAITING_DIALOG and fills every track info field from this item before showing
     * INFO_DIALOG.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio584709.WAITING_DIALOG);
        // Clearing the task first leaves no running lookup recorded once its result has arrived.
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty strings, so no artist, album or year from an earlier item
        // is left behind.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast text is always emptied here, as this path carries no stream status.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.pendingItem = null;
        this.audio.showingTrackInfo = true;
        // The scroll offset goes back to zero so the new content opens at its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(Audio584709.INFO_DIALOG);
    }
}
