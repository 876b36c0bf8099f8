/*
 * Runs once on the Audio584717 activity it was built with: it closes dialog 3 and shows a long
 * toast saying track info could not be got.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584717_TrackInfoErrorTask implements Runnable {

	Audio584717_TrackInfoErrorTask(final Audio584717 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes dialog 3 without track info.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio584717 activity;
}
