package com.mivorio.dev845013.app1023658;

import android.content.Context;

import java.io.IOException;

/**
 * A screen's list of tracks with its play order and modes. SKELETON: the playlist issue fills in the bodies.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
    public enum ExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description, author, imageUrl, link;
    public String folder;
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public int size() { throw new UnsupportedOperationException(); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    public int getCurrentIndex() { throw new UnsupportedOperationException(); }
    public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }
    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }
    public String getItemUri(int index) { throw new UnsupportedOperationException(); }
    public boolean isEqualTo(Object other) { throw new UnsupportedOperationException(); }
    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException(); }
    public boolean hasSameOrder(Playlist other) { throw new UnsupportedOperationException(); }
    public void shuffle() { throw new UnsupportedOperationException(); }
    /** Moves the current track back; false when it did not move. */
    public boolean previous() { throw new UnsupportedOperationException(); }
    /** Moves the current track on by the repeat and order rules; false when the list ended. */
    public boolean next(AdvanceReason reason) { throw new UnsupportedOperationException(); }
    public static void checkState() { }
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) { throw new UnsupportedOperationException(); }

    public static class Builder {
        public String path;
        public String ownerClass;
        public ExpandMode expandMode;
        public RepeatMode repeatMode;
        public PlaybackOrder playbackOrder;
        public String description, author, imageUrl, link;

        public Builder(Context context) { throw new UnsupportedOperationException(); }
        public Builder(String id, String title) { throw new UnsupportedOperationException(); }
        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) { throw new UnsupportedOperationException(); }
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException(); }
        public Playlist build() { throw new UnsupportedOperationException(); }
        public void cancel() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }

    public static class Loader {
        public enum CancelMode { CANCEL }

        public volatile CancelMode cancelMode;
        public long timestamp;

        public Loader() { throw new UnsupportedOperationException(); }
        public Loader(Playlist playlist) { throw new UnsupportedOperationException(); }
        public void load(Context context, String fileName) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist getPlaylist(Context context) { throw new UnsupportedOperationException(); }
        public void write(Context context, String fileName) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean hasFailed() { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }
}
