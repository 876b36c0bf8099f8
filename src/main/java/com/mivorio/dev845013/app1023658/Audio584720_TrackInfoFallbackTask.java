/*
 * Runnable that takes an Audio584720 screen from waiting to showing track info when nothing was
 * fetched. It clears the screen's request state and fills every track-info field from the item or
 * with blanks, so no value from an earlier track survives.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584720_TrackInfoFallbackTask implements Runnable {
	final Audio584720 audio;
	final AudioItem item;
	
	 Audio584720_TrackInfoFallbackTask(Audio584720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback when track info can't be fetched: it opens the same dialog with only the item's
	 * title and description.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio584720.DIALOG_WAITING_FOR_INFO);
		// The task and the pending item are both cleared, so the screen holds no request once the
		// dialog opens.
		audio.trackInfoTask = null; audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// trackInfoScrollY goes back to 0 so the dialog does not reuse an earlier offset.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio584720.DIALOG_TRACK_INFO);
	}
}
