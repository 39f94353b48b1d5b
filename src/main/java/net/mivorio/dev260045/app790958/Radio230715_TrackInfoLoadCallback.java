/*
 * Refills the screen's track info fields for one audio item after its info loads, then shows
 * dialog 2. The lookup references are cleared first.
 */
package net.mivorio.dev260045.app790958;

final class Radio230715_TrackInfoLoadCallback implements LoadCallback
{
	final Radio230715 radio;
	final AudioItem item;

	Radio230715_TrackInfoLoadCallback(final Radio230715 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo newTrackInfo)
	{
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// With null newTrackInfo, artist, album and year become empty strings, never null.
		if (newTrackInfo != null)
		{
			radio.trackInfoArtist = newTrackInfo.artist;
			radio.trackInfoAlbum = newTrackInfo.album;
			radio.trackInfoYear = newTrackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
