/*
 * Runnable that opens dialog 2 of an Audio584703 screen for an item whose tags could not be read,
 * filling only the title and description from the item.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584703_TrackInfoFallbackTask implements Runnable 
{
	final Audio584703 owner;
	final AudioItem item;
	
	Audio584703_TrackInfoFallbackTask(Audio584703 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same as the lookup result with no info: only title and description come from the item,
		// everything else is blanked.
		owner.removeDialog(3);
		// pendingTask and pendingItem are cleared so the screen no longer holds the ended lookup.
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so dialog 2 opens at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
