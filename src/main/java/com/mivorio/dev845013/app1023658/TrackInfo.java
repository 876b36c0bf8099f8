/*
 * Holds a track's title, artist, album and year as strings.
 */
package com.mivorio.dev845013.app1023658;

/**
 * The tags of a track file; a missing tag is "".
 */
final class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
}
