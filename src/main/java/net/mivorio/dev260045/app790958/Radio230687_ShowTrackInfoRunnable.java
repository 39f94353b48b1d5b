/*
 * Fallback for Radio230687 that shows dialog 2 with only the item's title and description. run
 * removes dialog 3, drops currentTask and pendingItem, and blanks the other track fields.
 */
package net.mivorio.dev260045.app790958;

final class Radio230687_ShowTrackInfoRunnable implements Runnable {
    final Radio230687 outer;
	final AudioItem item;

	Radio230687_ShowTrackInfoRunnable(Radio230687 outer, AudioItem audioItem) { this.outer = outer; this.item = audioItem; }

	@Override
	public void run() {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        this.outer.pendingItem = null;
        // Only title and description come from the item. All other track fields are cleared.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for this item.
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
