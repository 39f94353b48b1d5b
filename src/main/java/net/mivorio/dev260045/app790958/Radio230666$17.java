package net.mivorio.dev260045.app790958;

final class ShowTrackInfoRunnable implements Runnable {
		private final Radio230666 radio;
		private final AudioItem item;
		ShowTrackInfoRunnable(Radio230666 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.dismissLoadingDialog();
			radio.refreshTrackInfoLayout();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
