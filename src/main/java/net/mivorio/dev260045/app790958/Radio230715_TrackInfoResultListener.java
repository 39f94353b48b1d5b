/*
 * Passes a stream info query's outcome for one audio item to the screen: results go to
 * showTrackInfo with the item. Error text is kept in lastBadHtml only for codes -3 and -1.
 */
package net.mivorio.dev260045.app790958;

final class Radio230715_TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
	final Radio230715 radio;
	final AudioItem item;

	Radio230715_TrackInfoResultListener(final Radio230715 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(final ShoutcastInfo newTrackInfoShoutcast)
	{
		radio.showTrackInfo(item, newTrackInfoShoutcast);
	}
}
