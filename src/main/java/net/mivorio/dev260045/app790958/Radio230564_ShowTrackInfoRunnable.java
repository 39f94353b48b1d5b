/*
 * Runnable that replaces the activity's track-info fields with the item's title and description,
 * empties artist, album, year and the Shoutcast text, and opens dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230564_ShowTrackInfoRunnable implements Runnable {

    final /* synthetic */ Radio230564 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio230564_ShowTrackInfoRunnable(Radio230564 this$0, AudioItem audioitem) {
    	super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

	@Override
	public final void run() {
        this$0.removeDialog(3);
        // infoTask and pendingItem are cleared here, after dialog 3 is removed, so no finished
        // lookup stays referenced.
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
