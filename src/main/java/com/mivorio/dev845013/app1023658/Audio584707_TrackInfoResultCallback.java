/*
 * Receives the tag lookup result for one captured item and turns it into the outer Audio584707's
 * track info display. It removes the progress dialog, clears the pending request, copies title and
 * file from the item and artist, album and year from the metadata when present, then shows
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584707_TrackInfoResultCallback implements ResultCallback {

        final Audio584707 outer;
        final AudioItem item;

        Audio584707_TrackInfoResultCallback(final Audio584707 audio584707, final AudioItem item) {
            this.outer = audio584707;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo met) {
            // The progress dialog is removed before the track fields are filled and the info
            // dialog is shown.
            this.outer.removeDialog(Audio584707.DIALOG_TRACK_INFO_PROGRESS);
            this.outer.clearTrackInfoRequest();
            // The title comes from the item, never from the metadata, even when metadata exists.
            this.outer.trackTitle = this.item.title;
            // Without metadata, the fields become empty strings rather than null, so values from a
            // previous track never remain.
            if (null != met) {
                this.outer.trackArtist = met.artist;
                this.outer.trackAlbum = met.album;
                this.outer.trackYear = met.year;
            }
            else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }
            // The comment is always cleared; no metadata supplies it.
            this.outer.trackComment = "";
            this.outer.trackFile = this.item.uri;
            // Called before showDialog so the reset applies to the dialog about to open.
            this.outer.resetTrackInfoDialog();
            // The flag is set before showDialog(DIALOG_TRACK_INFO).
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(Audio584707.DIALOG_TRACK_INFO);
        }
    }
