/*
 * Runnable used when an item's metadata cannot be read: it closes Audio584715's progress dialog,
 * clears the current task and pending item, and opens DIALOG_TRACK_INFO with a fresh scroll
 * position.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584715_TrackInfoFallbackTask implements Runnable {
	
	final Audio584715 owner;
	final AudioItem item;
	
	Audio584715_TrackInfoFallbackTask (final Audio584715 outer, final AudioItem audioItem) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Only title and description come from the item; the other fields are empty.
		owner.removeDialog(Audio584715.DIALOG_TRACK_INFO_PROGRESS);

		owner.currentTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog, which prepares the dialog within the call.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio584715.DIALOG_TRACK_INFO);
	}
}
