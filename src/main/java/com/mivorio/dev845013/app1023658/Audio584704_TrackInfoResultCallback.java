/*
 * ResultCallback for tag lookups on an Audio584704 screen. It removes dialog 3, ends the lookup,
 * fills the trackInfo fields from the item and from any tags, and opens dialog 2.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584704_TrackInfoResultCallback implements ResultCallback {
  final AudioItem item;
  final Audio584704 activity;

  Audio584704_TrackInfoResultCallback(Audio584704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed before the info dialog opens, so the two are never shown
    // together.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // With no track info, artist, album and year are reset to empty, so no values from an earlier
    // track stay shown.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared, since a tag result has no stream status.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are all set before showDialog(2) so the dialog shows the new values, from its top.
    activity.pendingTrackItem = null;
    activity.showingTrackInfo = true;
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
  }
}
