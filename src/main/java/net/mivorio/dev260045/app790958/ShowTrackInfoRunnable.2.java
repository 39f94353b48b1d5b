package net.mivorio.dev260045.app790958;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio230585 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio230585 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
    	radio.hideTrackInfoProgress();
    	radio.trackTitle = item.title;
    	radio.trackArtist = "";
    	radio.trackAlbum = "";
    	radio.trackYear = "";
    	radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}

}
