/*
 * Turns a track-info result for one item into the Audio584720 track-info dialog. It closes the
 * waiting dialog, clears the pending task and item, fills the screen's fields from the item and
 * the result, resets trackInfoScrollY and sets showingTrackInfo before DIALOG_TRACK_INFO is shown.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584720_TrackInfoResultCallback implements ResultCallback {
	final Audio584720 audio;
	final AudioItem item;
	
	 Audio584720_TrackInfoResultCallback(Audio584720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio584720.DIALOG_WAITING_FOR_INFO);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;
		// The title and the description always come from the item, whatever the result holds.
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year shown blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio584720.DIALOG_TRACK_INFO);
	}
}
