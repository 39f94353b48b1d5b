/*
 * Runnable that opens Radio230638's track-info dialog 2 with only the item's title and
 * description, leaving the other fields empty. It behaves like LoadCallbackImpl given null info.
 */
package net.mivorio.dev260045.app790958;

final class Radio230638$ShowTrackInfoTask implements Runnable {

	final Radio230638 radio;
	
	final AudioItem item;

	Radio230638$ShowTrackInfoTask(Radio230638 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset so the newly shown dialog starts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
