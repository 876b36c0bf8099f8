package com.mivorio.dev845013.app1023658;

/**
 * Receives the tags of a track file on the UI thread.
 */
interface ResultCallback {
    /** info is null when the file could not be read; that is shown as a track without tags. */
    void onTrackInfo(TrackInfo info);
}
