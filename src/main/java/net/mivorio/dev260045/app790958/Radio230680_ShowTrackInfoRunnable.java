package net.mivorio.dev260045.app790958;

/**
 * Shows the track info dialog when no track info could be fetched.
 */
final class Radio230680_ShowTrackInfoRunnable implements Runnable {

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
	Radio230680_ShowTrackInfoRunnable(final Radio230680 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Displays the minimum information available */
	@Override
	public final void run() {
		// Artist, album and year are always blank.
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
