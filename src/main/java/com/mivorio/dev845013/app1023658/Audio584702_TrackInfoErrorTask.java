/*
 * Runnable that ends a failed track-info lookup on an Audio584702 screen: it removes the progress
 * dialog and shows a long toast.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio584702_TrackInfoErrorTask implements Runnable 
{
	/**
	 * The screen whose dialog is removed; it also serves as the toast's context.
	 */
	final Audio584702 owner;
	
	Audio584702_TrackInfoErrorTask(Audio584702 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// DIALOG_DOWNLOAD is removed before the toast so it does not stay open over the message.
		owner.removeDialog(Audio584702.DIALOG_DOWNLOAD);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
