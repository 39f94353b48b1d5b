/*
 * Fills the trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast and trackDescription
 * fields of Radio230585 from one AudioItem and its loaded TrackInfo. It clears infoTask and
 * pendingItem first, then shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230585_TrackInfoLoadCallback implements LoadCallback {
	final Radio230585 radio;
	final AudioItem item;
	Radio230585_TrackInfoLoadCallback(Radio230585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		// A null trackInfo gives empty artist, album and year rather than keeping the old values.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
