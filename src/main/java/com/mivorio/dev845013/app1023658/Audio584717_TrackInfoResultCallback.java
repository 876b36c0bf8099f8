/*
 * Receives track info for one item and presents it in dialog 2 of the Audio584717 activity. It
 * closes dialog 3, clears the pending request, copies the item's fields and the result's artist,
 * album and year into the activity, and then opens dialog 2.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584717_TrackInfoResultCallback implements ResultCallback {

	Audio584717_TrackInfoResultCallback(final Audio584717 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year so values from an earlier track are not shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();

		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}

		// The Shoutcast field is blanked on this path whether or not any info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// showingTrackInfo is set before dialog 2 opens.
		activity.showingTrackInfo = true;
		// The dialog is reset after every field is filled and before it is shown.
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
	
	private final Audio584717 activity;

	private final AudioItem item;
}
