/*
 * Runnable that ends a failed track-info lookup on an Audio584704 screen by removing dialog 3 and
 * showing a long toast.
 */
package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584704_TrackInfoErrorTask implements Runnable {
  final Audio584704 activity;

  Audio584704_TrackInfoErrorTask(Audio584704 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
