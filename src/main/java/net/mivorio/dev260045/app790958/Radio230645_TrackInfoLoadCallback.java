/*
 * Applies a loaded TrackInfo for one AudioItem to Radio230645. It clears trackInfoTask and
 * pendingItem, fills the track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230645_TrackInfoLoadCallback implements LoadCallback {

	@Override
	public final void onLoaded(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo makes artist, album and year empty, so no earlier track's values
		// remain. Title and description still come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio230645_TrackInfoLoadCallback(Radio230645 radio230645, AudioItem audioitem) {
		outer = radio230645;
		item = audioitem;
	}

	final Radio230645 outer;

	private final AudioItem item;

}
