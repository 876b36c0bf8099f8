package com.mivorio.dev845013.app1023658;

final class TrackInfoResultCallback implements ResultCallback {

  final AudioItem item;
  final Audio584714 owner;

  TrackInfoResultCallback(final Audio584714 ownerActivity, final AudioItem trackItem) {
    owner = ownerActivity;
    item = trackItem;
  }

  /**
   * Assigns the result to a dialog to be displayed to the user.
   *
   * @param ti the track information loaded asynchronously
   */
  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    // A null result still shows the dialog, with the item's own title and description and blank
    // artist, album and year.
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    owner.infoTitle = item.title;

    if (null != ti) {
      owner.infoArtist = ti.artist;
      owner.infoAlbum = ti.album;
      owner.infoYear = ti.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }

    owner.infoShoutcast = "";
    owner.infoDescription = item.description;


    owner.infoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
