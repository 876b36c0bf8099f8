/*
 * Answers from Environment.getExternalStorageState alone. isReady and isDownloadAllowed need
 * MOUNTED (readable and writable), while canUseCache also accepts MOUNTED_READ_ONLY.
 */
package com.mivorio.dev845013.app1023658;

import android.os.Environment;

/**
 * Whether the download cache may be used now. The callers pass no Context, so the answers rest on
 * what can be read without one: the state of the shared storage that holds the cache directory
 * (AudioCacheMap.getDirectory()).
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** A download may be started or a cached file deleted: the cache storage is writable. */
    public static boolean isReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached copies may be kept and played: the cache storage can at least be read. */
    public static boolean canUseCache() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still lets files already in the cache be read, so they may be played
        // even though no new download may start.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may start now. */
    public static boolean isDownloadAllowed() {
        return isReady();
    }
}
