package net.mivorio.dev260045.app790958;

final class Radio230638$ResultListenerImpl implements StreamInfoTask2.ResultListener {

	final Radio230638 radio;
	
	final AudioItem item;
	
	Radio230638$ResultListenerImpl(Radio230638 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String data, int status) {
		// Only statuses -3 and -1 keep the returned data in lastStreamHtml. Other errors are ignored.
		switch (status) {
			case -3:
			case -1:
				radio.lastStreamHtml = data;
				break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
