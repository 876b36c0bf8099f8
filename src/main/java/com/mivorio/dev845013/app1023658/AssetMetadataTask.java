/*
 * Reads a bundled track's tags in doInBackground and passes the TrackInfo to a ResultCallback in
 * onPostExecute; the result is null when reading fails. The descriptor given to execute belongs to
 * the task, which closes it on every path once reading ends.
 */
package com.mivorio.dev845013.app1023658;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given the AssetFileDescriptor of getAssets().openFd(path).
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
    private final ResultCallback callback;

    AssetMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones passed to execute are left
        // untouched.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's span, because an
            // AssetFileDescriptor can point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever failure turns into a null result instead of an exception, so the
            // callback gets null.
            e.printStackTrace();
            return null;
        } finally {
            // Runs whether tags were read or not, so the retriever is released and the descriptor
            // closed even after a failure.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
