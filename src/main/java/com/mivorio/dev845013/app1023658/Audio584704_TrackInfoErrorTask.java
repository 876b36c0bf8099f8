package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

final class Audio584704_TrackInfoErrorTask implements Runnable {
  final Audio584704 activity;

  Audio584704_TrackInfoErrorTask(Audio584704 audio584704)
  {
    activity = audio584704;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
