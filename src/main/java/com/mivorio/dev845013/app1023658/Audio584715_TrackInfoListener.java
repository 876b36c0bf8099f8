/*
 * Bridges one metadata task to Audio584715 for the item captured at creation: results go to
 * showTrackInfo with that item, and some error codes store the failing url.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584715_TrackInfoListener implements MetadataLoadTask.Listener {
	
	final Audio584715 owner;
	final AudioItem item;
	
	Audio584715_TrackInfoListener(final Audio584715 outer, final AudioItem audioItem) {
		owner = outer;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL on the owner.
		if ((code == MetadataLoadTask.ERROR_NO_STATUS_PAGE) || (code == MetadataLoadTask.ERROR_BAD_HTML))
			owner.lastBadStreamUrl = url;
	}

	@Override
	public final void onMetadataLoaded(DialogResult result) {
		owner.showTrackInfo(item, result);
	}
}
