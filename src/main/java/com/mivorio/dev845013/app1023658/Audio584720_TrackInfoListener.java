/*
 * Passes what a MetadataLoadTask reports for one item on to the Audio584720 screen. Loaded
 * metadata goes to showTrackInfo with the item, and two error codes store the failing url in
 * lastBadStreamUrl.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584720_TrackInfoListener implements MetadataLoadTask.Listener {
	final Audio584720 audio;
	final AudioItem item;
	
	 Audio584720_TrackInfoListener(Audio584720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(DialogResult info) {
		// The stored item pairs the result with the track it was requested for.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			// Only codes -3 and -1 keep the URL in lastBadStreamUrl; other error codes are ignored.
			case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
			case MetadataLoadTask.ERROR_BAD_HTML:
				audio.lastBadStreamUrl = url;
				break;
			default:
		}
	}
}
