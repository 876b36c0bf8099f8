/*
 * Runnable that opens the SHOW_TRACK_INFO dialog of an Audio584702 screen for an item whose tags
 * could not be read, using only the item's own title and description.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584702_TrackInfoFallbackTask implements Runnable 
{
	final Audio584702 owner;
	final AudioItem item;
	
	Audio584702_TrackInfoFallbackTask(Audio584702 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same as the lookup result with no info: only title and description come from the item,
		// everything else is blanked.
		owner.removeDialog(Audio584702.DIALOG_DOWNLOAD);
		// Clearing infoTask and pendingItem marks the lookup as finished before the dialog opens.
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The scroll offset is reset so the dialog opens at its top for this item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio584702.SHOW_TRACK_INFO);
	}
}
