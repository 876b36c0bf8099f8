/*
 * Runnable that finishes a track info request on the outer Audio584707 when no metadata could be
 * read: it removes the progress dialog, drops the pending request, fills the track fields from the
 * captured item and opens the info dialog.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Shows track info without any metadata. Only title and file come from the item; artist, album,
 * year and comment are blanked.
 */
final class Audio584707_TrackInfoFallbackTask implements Runnable {

        final Audio584707 outer;
        final AudioItem item;

        Audio584707_TrackInfoFallbackTask(final Audio584707 audio584707, final AudioItem item) {
            this.outer = audio584707;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(Audio584707.DIALOG_TRACK_INFO_PROGRESS);
            this.outer.clearTrackInfoRequest();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackComment = "";
            this.outer.trackFile = this.item.uri;
            this.outer.resetTrackInfoDialog();
            // showDialog runs the activity's onPrepareDialog within the call, so every field and
            // the flag are already set when the dialog is prepared.
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(Audio584707.DIALOG_TRACK_INFO);
        }
    }
