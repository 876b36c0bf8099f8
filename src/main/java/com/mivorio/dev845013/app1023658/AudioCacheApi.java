/*
 * Contract for the download cache, keyed by source uri. It covers the status, progress and
 * downloaded flag of each uri, starting, cancelling and deleting downloads, and lookups of records
 * and file paths, with StatusListener as the callback for status changes.
 */
package com.mivorio.dev845013.app1023658;

/**
 * What a bound client may do with the download cache (implemented by AudioCacheService).
 */
public interface AudioCacheApi {
    /**
     * The callback receives the uri and its new state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }

    void setCurrentFile(String filename);

    void setItemStatus(String fromUri, CacheItem.CacheState cacheState);

    void setItemProgress(String fromUri, int progress);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isAvailable(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);
}
