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
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the string as lastBadHtml; other errors are ignored.
    if (code == -3 || code == -1)
      activity.lastBadHtml = html;
  }
}
