/*
 * Shows dialog 2 for an item with only its own title and description. It dismisses dialog 3,
 * clears currentTask and pendingItem, blanks artist, album, year and shoutcast text, and zeroes
 * the scroll position.
 */
package net.mivorio.dev260045.app790958;

final class Radio230715_ShowTrackInfoRunnable implements Runnable
{
	final Radio230715 radio;
	final AudioItem item;

	Radio230715_ShowTrackInfoRunnable(final Radio230715 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.currentTask = null;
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
