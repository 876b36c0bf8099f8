/*
 * ResultCallback for tag lookups on an Audio584703 screen. It copies the item's title and
 * description, and the tags when present, into the owner's trackInfo fields, then opens dialog 2.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584703_TrackInfoResultCallback implements ResultCallback 
{
	final Audio584703 owner;
	final AudioItem item;

	Audio584703_TrackInfoResultCallback(Audio584703 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed first, and all fields are set before showDialog(2) so the dialog
		// shows this item's values, from its top.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog; artist, album and year become empty so an earlier
		// track's values are not shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, since a tag result has no stream status.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
