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
		owner.showTrackInfoLater(item, result);
	}
	
	@Override
	public final void onError(final String html, int code)
	{
		// only the text returned with codes -3 and -1 is kept
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
