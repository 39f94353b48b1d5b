/*
 * Applies a loaded TrackInfo for one AudioItem to Radio230666. It clears trackInfoTask and
 * pendingItem, rewrites the track-info fields and shows dialog 2 with showingTrackInfo set.
 */
package net.mivorio.dev260045.app790958;

final class Radio230666_TrackInfoLoadCallback implements LoadCallback {
		private final Radio230666 radio;
		private final AudioItem item;
		Radio230666_TrackInfoLoadCallback(Radio230666 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onLoaded(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			// A null trackInfo makes artist, album and year empty, so an earlier track's values do
			// not remain. Title and description come from the item either way.
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else {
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
