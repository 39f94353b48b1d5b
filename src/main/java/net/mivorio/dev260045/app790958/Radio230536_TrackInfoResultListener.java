package net.mivorio.dev260045.app790958;

/**
 * Listener for StreamInfoTask2 that keeps the radio and item it was made for.
 */
final class Radio230536_TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	
	Radio230536_TrackInfoResultListener(Radio230536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	// Called with the status from loading the stream.
	@Override
	public final void onError(String html, int status) {
		// Only these two statuses update lastBadHtml. Any other status leaves the previous value
		// in place.
		if (status == -3 || status == -1) {
			// Keep the response for these statuses.
			radio.lastBadHtml = html;
		}
	}
	
	// Called when a stream is found.
	@Override
	public final void onResult(ShoutcastInfo streamInfo) 
	{
		radio.showTrackInfo(
				item,
				streamInfo);
	}
	
	final Radio230536 radio;
	final AudioItem item;
}
