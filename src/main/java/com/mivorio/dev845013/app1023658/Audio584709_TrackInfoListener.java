/*
 * Metadata listener for one Audio584709 lookup: a loaded result goes with the captured item to
 * showTrackInfo, and qualifying error codes leave the url in lastBadStreamUrl.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584709_TrackInfoListener implements MetadataLoadTask.Listener
{
    final Audio584709 audio;
    final AudioItem item;
    
    Audio584709_TrackInfoListener(final Audio584709 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_HTML keep the url in lastBadStreamUrl. Any
        // other error code is ignored.
        if (code != MetadataLoadTask.ERROR_NO_STATUS_PAGE && code != MetadataLoadTask.ERROR_BAD_HTML) {
            return;
        }
        // Overwrites any earlier url; only one bad stream is remembered at a time.
        this.audio.lastBadStreamUrl = url;
    }
    
    @Override
    public final void onMetadataLoaded(final DialogResult dialogResult) {
        this.audio.showTrackInfo(this.item, dialogResult);
    }
}
