package com.mivorio.dev845013.app1023658;

final class Audio584704_TrackInfoListener implements MetadataLoadTask.Listener {
  final AudioItem item;
  final Audio584704 activity;

  Audio584704_TrackInfoListener(Audio584704 audio584704, AudioItem audioitem)
  {
    activity = audio584704;
    item = audioitem;
  }

  @Override
  public final void onMetadataLoaded(com.mivorio.dev845013.app1023658.DialogResult dialogresult)
  {
    activity.showTrackInfo(item, dialogresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the string as lastBadHtml; other errors are ignored.
    if (i == -3 || i == -1)
      activity.lastBadHtml = s;
  }
}
