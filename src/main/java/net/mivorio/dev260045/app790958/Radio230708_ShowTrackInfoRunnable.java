/*
 * Shows dialog 2 for an item that has only its own title and description. It dismisses dialog 3,
 * clears the task and pending item references, blanks artist, album, year and shoutcast text, and
 * resets the scroll position to 0.
 */
package net.mivorio.dev260045.app790958;

final class Radio230708_ShowTrackInfoRunnable implements Runnable {
	final Radio230708 radio;

	final AudioItem val$item;

	Radio230708_ShowTrackInfoRunnable(Radio230708 radio, AudioItem audioItem) {
		this.radio = radio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = this.val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.val$item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
