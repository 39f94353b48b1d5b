/*
 * Shows dialog 2 for an item with no fetched track info. run removes dialog 3 and clears
 * pendingTask and pendingTrack. It then fills only the title and description, resets the scroll
 * offset and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230630_ShowTrackInfoRunnable implements Runnable {
	final Radio230630 radio;
	final AudioItem item;
	
	Radio230630_ShowTrackInfoRunnable(Radio230630 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;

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
