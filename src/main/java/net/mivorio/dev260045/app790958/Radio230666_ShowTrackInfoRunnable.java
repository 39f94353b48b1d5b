/*
 * Fallback display for Radio230666 when only the item is known. run removes dialog 3, clears
 * trackInfoTask and pendingItem, blanks artist, album, year and shoutcast, and shows dialog 2 with
 * the item's title and description.
 */
package net.mivorio.dev260045.app790958;

final class Radio230666_ShowTrackInfoRunnable implements Runnable {
		private final Radio230666 radio;
		private final AudioItem item;
		Radio230666_ShowTrackInfoRunnable(Radio230666 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingItem = null;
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
