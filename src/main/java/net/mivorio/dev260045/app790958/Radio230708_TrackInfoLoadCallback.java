/*
 * Refills the screen's track info fields for one audio item after a load, then shows dialog 2. The
 * shoutcast text is always blanked and the scroll reset to 0.
 */
package net.mivorio.dev260045.app790958;

final class Radio230708_TrackInfoLoadCallback implements LoadCallback {
	final Radio230708 radio;

	final AudioItem val$item;

	Radio230708_TrackInfoLoadCallback(Radio230708 radio, AudioItem audioItem) {
		this.radio = radio;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo object) {
		// Fields are filled after the pending lookup is cleared, so this item's values replace
		// leftovers.
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = this.val$item.title;
		// A null object blanks artist, album and year to empty strings instead of leaving them
		// null.
		if (object != null) {
			radio.trackInfoArtist = object.artist;
			radio.trackInfoAlbum = object.album;
			radio.trackInfoYear = object.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.val$item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
