/*
 * Ends a track-info load for Radio230630. It clears pendingTask and pendingTrack, rewrites the
 * track-info fields from the AudioItem and the TrackInfo, and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230630_TrackInfoLoadCallback implements LoadCallback {
	final Radio230630 radio;
	final AudioItem item;
	
	Radio230630_TrackInfoLoadCallback(Radio230630 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;

		radio.trackInfoTitle = item.title;

		// A null trackInfo leaves artist, album and year empty instead of keeping an older track's
		// values.
		if(trackInfo != null) {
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
