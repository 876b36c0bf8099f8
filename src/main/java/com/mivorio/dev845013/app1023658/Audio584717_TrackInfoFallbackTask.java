/*
 * Runnable that opens dialog 2 for an item when no fetched metadata is used. It closes dialog 3,
 * drops the activity's pending request and resets the dialog before filling the track-info fields
 * from the item alone.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584717_TrackInfoFallbackTask implements Runnable {

	Audio584717_TrackInfoFallbackTask(final Audio584717 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Artist, album and year are blanked so values from an earlier track are not shown.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	private final Audio584717 activity;

	private final AudioItem item;
}
