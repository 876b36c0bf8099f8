/*
 * A plain mutable record of one uri's cache state, stored file and position. copy gives a new
 * object holding the same values, so the map and the caller each change only their own.
 */
package com.mivorio.dev845013.app1023658;

/**
 * The cache record of one uri, as kept by AudioCacheMap. The map hands out copies, so a record read
 * by a caller does not change under it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /** The downloaded file is kept and may be used. */
    public boolean cached;

    /** The cached file as recorded by AudioCacheMap.setFilePath; "" when there is none. */
    public String fileName = "";

    /** Stored playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is an enum, a boolean, a String or an int, so copying field by field gives a
     * fully independent record.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
