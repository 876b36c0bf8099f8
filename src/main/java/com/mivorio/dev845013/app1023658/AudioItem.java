package com.mivorio.dev845013.app1023658;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. SKELETON: the playlist issue fills in the bodies.
 */
public class AudioItem implements Parcelable {
    /** Kind of a track, parsed from a screen's track_types array. */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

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
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public static AudioItem empty() { throw new UnsupportedOperationException(); }
    public static boolean areSame(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }
    public boolean isSameAs(AudioItem other) { throw new UnsupportedOperationException(); }
    public boolean isAsset() { throw new UnsupportedOperationException(); }
    public boolean isDownloadable() { throw new UnsupportedOperationException(); }
    public boolean hasShareableUri() { throw new UnsupportedOperationException(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { throw new UnsupportedOperationException(); }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { throw new UnsupportedOperationException(); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
