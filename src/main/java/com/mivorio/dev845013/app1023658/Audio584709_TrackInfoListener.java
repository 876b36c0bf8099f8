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
    public final void onError(final String response, final int code) {
        // Only codes -3 and -1 keep the response in lastBadHtml. Any other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.audio.lastBadHtml = response;
    }
    
    @Override
    public final void onMetadataLoaded(final DialogResult dialogResult) {
        this.audio.showTrackInfo(this.item, dialogResult);
    }
}
