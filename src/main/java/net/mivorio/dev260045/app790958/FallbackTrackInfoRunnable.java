/*
 * Runnable that closes dialog 3, clears the outer object's pending track-info task and item, fills
 * its track-info fields from the item's title and description with the other fields blank, resets
 * the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class FallbackTrackInfoRunnable implements Runnable {
	FallbackTrackInfoRunnable(Radio230645 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @see java.lang.Runnable#run
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio230645 outer;

	private final AudioItem item;

}
