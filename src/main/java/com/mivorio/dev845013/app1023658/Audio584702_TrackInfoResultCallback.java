/*
 * ResultCallback for tag lookups on an Audio584702 screen. It copies the item's title and
 * description, and the tags when there are any, into the owner's track fields, then opens
 * SHOW_TRACK_INFO.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584702_TrackInfoResultCallback implements ResultCallback 
{
	final Audio584702 owner;
	final AudioItem item;

	Audio584702_TrackInfoResultCallback(Audio584702 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// DIALOG_DOWNLOAD is removed first, and all fields are set before SHOW_TRACK_INFO so the dialog
		// shows this item's values, from its top.
		owner.removeDialog(Audio584702.DIALOG_DOWNLOAD);
		owner.infoTask = null;
		owner.trackTitle = item.title;
		// A null info still opens the dialog; artist, album and year become empty so nothing from
		// an earlier track remains.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Shoutcast is always cleared, because a tag result carries no stream status.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio584702.SHOW_TRACK_INFO);
	}
}
