/*
 * LoadCallback that turns a loaded TrackInfo, or its absence, into the activity's track-info
 * fields and then opens dialog 2 with them.
 */
package net.mivorio.dev260045.app790958;

final class Radio230536_TrackInfoLoadCallback implements 
	LoadCallback {
	
	Radio230536_TrackInfoLoadCallback(Radio230536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Dismiss the waiting dialog (id 3).
		radio.removeDialog(3);
		
		radio.trackInfoTask = null; radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		// With a null trackInfo the dialog still opens, showing only the item's title and
		// description; artist, album and year are "".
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

		// Show the track info dialog (id 2).
		radio.showDialog(2);
	}

	final Radio230536 radio;
	final AudioItem item;
}
