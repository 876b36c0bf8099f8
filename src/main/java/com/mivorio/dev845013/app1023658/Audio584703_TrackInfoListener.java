/*
 * Listener for a stream-status lookup on an Audio584703 screen. A loaded result goes, with its
 * item, to showTrackInfoLater, and two error codes record the failing url on the owner.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Passes the dialog result for one item back to its owner; messages with other codes are dropped.
 */
final class Audio584703_TrackInfoListener implements MetadataLoadTask.Listener 
{
	final Audio584703 owner;
	final AudioItem item;
	
	Audio584703_TrackInfoListener(Audio584703 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DialogResult result)
	{
		// The item was captured when the lookup started, so the result is tied to that item.
		owner.showTrackInfoLater(item, result);
	}
	
	@Override
	public final void onError(final String url, int code)
	{
		// only the URL returned with these two codes is kept
		if (code == MetadataLoadTask.ERROR_NO_STATUS_PAGE || code == MetadataLoadTask.ERROR_BAD_HTML) {
			// The url is stored as given; a null url clears lastBadStreamUrl.
			owner.lastBadStreamUrl = url;
		}
	}
}
