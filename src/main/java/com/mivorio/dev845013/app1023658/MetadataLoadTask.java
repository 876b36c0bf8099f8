/*
 * Shared base for the AsyncTask lookups of track info. A subclass such as CacheCheckTask sets a
 * retriever's source in doInBackground, turns its tags into a TrackInfo with readTags, and frees
 * the retriever with release in a finally block. The error codes and Listener describe live-stream
 * status lookups, where onError comes before an empty DialogResult.
 */
package com.mivorio.dev845013.app1023658;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. A screen keeps its running lookup in one field of this type,
 * only to cancel(true) it. Results arrive on the UI thread, and none arrives after cancel.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The status page is not a SHOUTcast status line: do not query this stream again. */
    static final int ERROR_BAD_HTML = -1;
    /** The status page could not be read (network, timeout): a later try may work. */
    static final int ERROR_IO = -2;
    /** The server has no status page (HTTP error for /7.html): do not query this stream again. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /** Receives a live stream's status. */
    interface Listener {
        /** Called once per lookup; with DialogResult.empty() after an error. */
        void onMetadataLoaded(DialogResult result);

        /** Called before onMetadataLoaded when the lookup failed; url is the queried stream URL. */
        void onError(String url, int code);
    }

    /** Reads the title, artist, album and year tags of a retriever whose source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each tag missing from the source becomes "" through tag, so the four TrackInfo fields
        // are never null.
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Release failures are only logged, so a caller's finally block does not throw over the
        // result it is returning.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
