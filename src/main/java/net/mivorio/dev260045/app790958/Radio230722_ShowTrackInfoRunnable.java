/*
 * Opens the track info dialog for one item when no details were fetched: dialog 3 goes, the
 * pending lookup is dropped, only title and description come from the item, and dialog 2 is shown.
 */
package net.mivorio.dev260045.app790958;

final class Radio230722_ShowTrackInfoRunnable implements Runnable {
	private final Radio230722 radio;
	private final AudioItem audioItem;

	Radio230722_ShowTrackInfoRunnable(Radio230722 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.infoTask = null;
		radio.pendingItem = null;

		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
