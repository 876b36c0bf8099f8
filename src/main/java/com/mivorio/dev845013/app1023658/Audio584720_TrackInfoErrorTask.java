/*
 * Runnable that ends a track-info request on an Audio584720 screen in failure, with a long toast
 * in place of the track-info dialog.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584720_TrackInfoErrorTask implements Runnable {
	final Audio584720 audio;

	 Audio584720_TrackInfoErrorTask(Audio584720 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before reporting the failure in a toast.
		audio.removeDialog(Audio584720.DIALOG_WAITING_FOR_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
