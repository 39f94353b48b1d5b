package net.mivorio.dev260045.app790958;

/**
 * Callback for track info.
 */
final class Radio230680_TrackInfoLoadCallback implements LoadCallback {

	/** Enclosing Activity */
	final Radio230680 radio;
	
	/** The item whose info is being queried. */
	final AudioItem item;
	
	/**
	 * Constructs
	 * 
	 * @param radio Enclosing Activity.
	 * @param item The item to query
	 */
    Radio230680_TrackInfoLoadCallback(final Radio230680 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Callback on completion.
	 * 
	 * @param info The track information. May be null.
	 */
	@Override
	public void onLoaded(final TrackInfo info) {
		// Dialog 3 is removed and the pending lookup cleared before fields are refilled and dialog 2
		// is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		radio.showDialog(2);
	}
}
