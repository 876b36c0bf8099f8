/*
 * Listener for a stream-status lookup on an Audio584704 screen: results go to showTrackInfo with
 * their item, and two error codes record the url.
 */
package com.mivorio.dev845013.app1023658;

final class Audio584704_TrackInfoListener implements MetadataLoadTask.Listener {
  final AudioItem item;
  final Audio584704 activity;

  Audio584704_TrackInfoListener(Audio584704 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(DialogResult result)
  {
    // The item was captured at construction, so the result goes with the item that started the
    // lookup.
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes keep the URL as lastBadStreamUrl; other errors are ignored.
    if (code == MetadataLoadTask.ERROR_NO_STATUS_PAGE || code == MetadataLoadTask.ERROR_BAD_HTML)
      activity.lastBadStreamUrl = url;
  }
}
