/*
 * Reads a non-bundled track's tags on a worker thread and hands the TrackInfo, or null on failure,
 * to the callback on the main thread.
 */
package com.mivorio.dev845013.app1023658;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a local file path, or a remote file URL.
 */
final class CacheCheckTask extends MetadataLoadTask<String, TrackInfo> {
    private final ResultCallback callback;

    CacheCheckTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading slash marks a local path; anything else goes through the retriever's URI
            // overload with an empty header map.
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
