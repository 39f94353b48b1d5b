/*
 * Callback for a finished track-info load. It clears Radio230638's pending task and item, fills
 * its trackInfo fields from the item and the loaded info, and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230638$LoadCallbackImpl implements LoadCallback {

	final Radio230638 radio;
	
	final AudioItem item;
	
	Radio230638$LoadCallbackImpl(Radio230638 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left empty and
		// only the title and description filled.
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
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
