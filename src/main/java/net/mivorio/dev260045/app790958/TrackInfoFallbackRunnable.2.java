package net.mivorio.dev260045.app790958;

/**
 * Shows the track info dialog when no track info could be fetched.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	/** Hosting Activity */
	final Radio230680 radio;
	
	/** The Item */
	final AudioItem item;
	
	/**
	 * Constructs.
	 * 
	 * @param radio Hosting Activity
	 * @param item  The playing Item
	 */
	TrackInfoFallbackRunnable(final Radio230680 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Displays the minimum information available */
	@Override
	public final void run() {
		// Unlike TrackInfoLoadCallback, this calls prepareTrackInfoDialog before filling the
		// fields. Artist, album and year are always blank.
		radio.removeDialog(3);
		radio.hideTrackInfoDialog();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
