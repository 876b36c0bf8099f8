package com.mivorio.dev845013.app1023658;

import android.widget.Toast;

/**
 * Deferred task to show a toast saying that track information is not available.
 */
final class TrackInfoErrorTask  implements Runnable  {

  final Audio584714 owner;

  TrackInfoErrorTask(final Audio584714 ownerActivity) {
    owner = ownerActivity;
  }

  /**
   * Shows a toast saying that track information is not available.
   */
  @Override
  public final void run() {
    // Must run on the UI thread, because a Toast needs a Looper thread.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
