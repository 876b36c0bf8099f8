package com.mivorio.dev845013.app1023658;

/**
 * Deferred task to show the track information dialog without downloaded details.
 */
final class TrackInfoFallbackTask  implements Runnable  {
  final AudioItem item;
  final Audio584714 owner;

  TrackInfoFallbackTask(final Audio584714 ownerActivity, final AudioItem trackItem) {
    owner = ownerActivity;
    item = trackItem;
  }

  /**
   * Displays the track's own title and description.
   */
  @Override
  public final void run() {
    // Fills the same fields as TrackInfoResultCallback with a null result.
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;

    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;

    owner.infoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
