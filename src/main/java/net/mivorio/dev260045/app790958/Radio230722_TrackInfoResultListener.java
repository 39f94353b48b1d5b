package net.mivorio.dev260045.app790958;

// StreamInfo listener used to show a dialog with the title, artist, etc., of a playing track.
final class Radio230722_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	private final Radio230722 radio;
	private final AudioItem audioItem;

	Radio230722_TrackInfoResultListener(Radio230722 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}


	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String htmlResponse, int rc) {
		// Only response codes -3 and -1 keep the HTML in lastBadHtml; other codes are dropped
		// without being recorded.
		if (rc == -3 || rc == -1) {
			radio.lastBadHtml = htmlResponse;
		}
	}

}
