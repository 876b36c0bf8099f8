/*
 * Runnable that ends a failed track-info lookup on an Audio584706 screen by removing the progress
 * dialog and showing a long toast.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

/**
 * Run when track info could not be obtained.
 * <br><br>
 *
 */
final class Audio584706_TrackInfoErrorTask
	implements Runnable
{

    /** The instance of <code>Audio584706</code> that created this
     * <code>Runnable</code>. */
    final Audio584706 activity;

    /**
     * @param activity - the instance of <code>Audio584706</code>
     * that is creating this <code>Runnable</code>
     */
    Audio584706_TrackInfoErrorTask(final Audio584706 activity) {
        super();

        this.activity = activity;
    }


	@Override
	public void run() {
		// Only dismisses the progress dialog and shows a toast. No track fields change and no
		// info dialog opens.
		activity.removeDialog(Audio584706.DIALOG_TRACK_INFO_PROGRESS);
        // The activity is the toast's context, and the toast text comes from the
        // unable_to_get_track_info resource.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
