package net.mivorio.dev260045.app790958;

// Callback used to show a dialog with the title, artist, etc., of a playing track.
final class Radio230722$16 implements LoadCallback {
	private final Radio230722 radio;
	private final AudioItem audioItem;

	Radio230722$16(Radio230722 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Removes dialog 3 and any error dialog before dialog 2 is shown.
		radio.removeDialog(3);

		radio.dismissErrorDialog();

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

		radio.setTrackInfo();
		// Set before setShowTitles is called; Radio230722$17 calls setShowTitles first.
		radio.showingTrackInfo = true;
		radio.setShowTitles();
		radio.showDialog(2);
	}
}
