/*
 * Runnable that shows dialog 2 for an audio item with no extra track data: the title and
 * description come from the item, and the other track fields are set to "".
 */
package net.mivorio.dev260045.app790958;

final class Radio230536_ShowTrackInfoRunnable implements Runnable {
	
	Radio230536_ShowTrackInfoRunnable(Radio230536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismiss the waiting dialog (id 3).
		radio.removeDialog(3);
		
		// Drops the finished task and its item from the activity.
		radio.trackInfoTask = null; radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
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
