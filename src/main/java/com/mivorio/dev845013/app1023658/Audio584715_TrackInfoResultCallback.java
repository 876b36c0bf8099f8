/*
 * Turns a tag lookup result for one captured item into Audio584715's track info and opens
 * DIALOG_TRACK_INFO; without metadata, artist, album and year become empty strings rather than
 * null.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584715_TrackInfoResultCallback implements ResultCallback {
	
	final Audio584715 owner;
	final AudioItem item;
	
	Audio584715_TrackInfoResultCallback(final Audio584715 outer, final AudioItem audioItem) {
		owner = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 and rebuilds the track info before dialog 2 is shown.
		owner.removeDialog(Audio584715.DIALOG_TRACK_INFO_PROGRESS);

		owner.currentTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast text is emptied on every call, since this path has no stream status; the
		// description always comes from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio584715.DIALOG_TRACK_INFO);
	}
}
