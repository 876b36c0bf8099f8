package com.mivorio.dev845013.app1023658;

final class Audio584720$17 implements TrackInfoListener {
	final Audio584720 audio;
	final AudioItem item;
	
	 Audio584720$17(Audio584720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		Audio584720.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year shown blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio584720.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio584720.access$5500(audio);
		audio.showDialog(2);
	}
}
