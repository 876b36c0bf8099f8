/*
 * Forwards what a MetadataLoadTask reports for one item to the Audio584717 activity. Loaded
 * metadata goes to showTrackInfo together with the item, and two of the error codes leave the
 * failing url on the activity.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584717_TrackInfoListener implements MetadataLoadTask.Listener {

	Audio584717_TrackInfoListener(final Audio584717 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(DialogResult result) {
		// The item captured at construction is passed along, so the result is paired with the
		// track it was requested for.
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Codes -3 and -1 fall through to store the url as lastBadStreamUrl. Every other code
		// returns with no change.
		switch (code) {
			case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
			case MetadataLoadTask.ERROR_BAD_HTML: 
				activity.lastBadStreamUrl = url;
			default: return;
		}
	}
	
	private final Audio584717 activity;

	private final AudioItem item;
}
