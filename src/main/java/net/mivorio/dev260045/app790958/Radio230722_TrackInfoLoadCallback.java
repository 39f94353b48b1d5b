package net.mivorio.dev260045.app790958;

// Callback used to show a dialog with the title, artist, etc., of a playing track.
final class Radio230722_TrackInfoLoadCallback implements LoadCallback {
	private final Radio230722 radio;
	private final AudioItem audioItem;

	Radio230722_TrackInfoLoadCallback(Radio230722 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Removes dialog 3 and clears the pending lookup before dialog 2 is shown.
		radio.removeDialog(3);

		radio.infoTask = null;
		radio.pendingItem = null;

		radio.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
