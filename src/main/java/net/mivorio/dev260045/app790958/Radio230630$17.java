package net.mivorio.dev260045.app790958;

final class Radio230630$17 implements Runnable {
	final Radio230630 radio;
	final AudioItem item;
	
	Radio230630$17(Radio230630 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio230630.resetTrackInfoState(radio);
		Radio230630.showTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio230630.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
