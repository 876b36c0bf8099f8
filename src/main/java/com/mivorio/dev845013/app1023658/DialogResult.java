/*
 * Holds one parsed status line of a live stream, with zeroed numbers and an empty title by
 * default. empty() always returns the one shared instance that listeners get after a failed
 * lookup.
 */
package com.mivorio.dev845013.app1023658;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class DialogResult {
    private static final DialogResult EMPTY = new DialogResult();

    int currentListeners;
    /** 0 when the stream is offline. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The shared "no status" result; callers compare it by identity. */
    static DialogResult empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
