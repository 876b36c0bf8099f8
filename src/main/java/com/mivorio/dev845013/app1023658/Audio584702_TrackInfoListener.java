/*
 * Listener for a stream-status lookup on an Audio584702 screen. A loaded result goes, with its
 * item, to showTrackInfo, and two error codes record the failing url on the owner.
 */
package com.mivorio.dev845013.app1023658;

/**
 * Passes the dialog result for one item back to its owner; messages with other codes are dropped.
 */
final class Audio584702_TrackInfoListener implements MetadataLoadTask.Listener 
{
	final Audio584702 owner;
	final AudioItem item;
	
	Audio584702_TrackInfoListener(Audio584702 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DialogResult result)
	{
		// The item was captured when the lookup started, so the result is applied to that item.
		owner.showTrackInfo(item, result);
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
