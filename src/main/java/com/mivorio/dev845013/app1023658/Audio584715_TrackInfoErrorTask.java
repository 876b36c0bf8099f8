/*
 * Runnable that reports a failed track info lookup on Audio584715: it removes
 * DIALOG_TRACK_INFO_PROGRESS and shows a long toast, leaving track fields and pending state
 * unchanged.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584715_TrackInfoErrorTask implements Runnable {
	final Audio584715 owner;

	Audio584715_TrackInfoErrorTask(Audio584715 outer) {
		owner = outer;
	}

	@Override
	public final void run() {
        // Dismisses dialog 3 and shows a long toast in place of track info.
        owner.removeDialog(Audio584715.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
