/*
 * Opens track-info dialog 2 for one item without looked-up metadata, taking title and description
 * from the item and blanking artist, album, year and shoutcast.
 */
package net.mivorio.dev260045.app790958;

final class Radio230585_ShowTrackInfoRunnable implements Runnable {
	final Radio230585 radio;
	final AudioItem item;

	Radio230585_ShowTrackInfoRunnable(Radio230585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
    	radio.trackTitle = item.title;
    	radio.trackArtist = "";
    	radio.trackAlbum = "";
    	radio.trackYear = "";
    	radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// The scroll offset resets to 0 for the new item.
		radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}

}
