/*
 * Immutable track value that travels between components as a Parcelable. Its type decides how it
 * is played and whether it may be downloaded or shared. When no type is given, it comes from
 * whether the uri is http(s). Identity goes by uri only, so items with equal uris are the same
 * track whatever their titles.
 */
package com.mivorio.dev845013.app1023658;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of a track, parsed from a screen's track_types array, whose words are these names in
     * lower case: a file in the assets, a remote file, a live stream, an RSS feed to expand.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The word of this type in the track_types arrays and the playlist file. */
        public String word() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The type named by word; an unknown or missing word gives FILE for an http(s) uri and
         * ASSET otherwise.
         */
        public static TrackType of(String word, String uri) {
            if (word != null) {
                for (TrackType type : values()) {
                    // The word is trimmed and lower-cased before matching, so " Stream " gives
                    // STREAM.
                    if (type.word().equals(word.trim().toLowerCase(Locale.ROOT))) {
                        return type;
                    }
                }
            }
            return isHttpUri(uri) ? FILE : ASSET;
        }
    }

    /**
     * EMPTY has a null uri, so isSameAs is false for it against any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type,
                     String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Deriving the type here keeps it non-null, which writeToParcel relies on when it writes
        // type.name().
        this.type = type != null ? type : TrackType.of(null, uri);
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** An item without uri, the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same uri. An item without uri is the same as none. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A file in the assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote http(s) file that can be downloaded; live streams cannot. */
    public boolean isDownloadable() {
        // A STREAM or FEED with an http uri is not downloadable, nor is a FILE with any other
        // scheme.
        return type == TrackType.FILE && isHttpUri(uri);
    }

    /** The uri is an http(s) URL that can be shared with others. */
    public boolean hasShareableUri() {
        return isHttpUri(uri);
    }

    static boolean isHttpUri(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel: uri, title,
        // description, type, album, artist, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order, and
            // valueOf turns the type name back into the enum.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
