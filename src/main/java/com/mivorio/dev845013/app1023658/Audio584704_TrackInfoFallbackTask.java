/*
 * Runnable that opens dialog 2 of an Audio584704 screen with only the item's title and
 * description, for an item whose tags could not be read.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584704_TrackInfoFallbackTask implements Runnable {
  final AudioItem item;
  final Audio584704 activity;

  Audio584704_TrackInfoFallbackTask(Audio584704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // The task and the pending item are cleared first, so the screen no longer refers to the ended
    // lookup.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    // This path never has track info, so only title and description are filled and the other
    // fields are cleared.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset so dialog 2 opens at its top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
