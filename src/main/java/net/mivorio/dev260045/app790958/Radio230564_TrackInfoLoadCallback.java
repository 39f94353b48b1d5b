/*
 * Load callback that closes dialog 3, clears infoTask and pendingItem, and shows dialog 2 with the
 * item's title and description plus the loaded artist, album and year.
 */
package net.mivorio.dev260045.app790958;

final class Radio230564_TrackInfoLoadCallback implements LoadCallback {

    final /* synthetic */ Radio230564 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio230564_TrackInfoLoadCallback(Radio230564 this$0, AudioItem audioitem) {
    	super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With a null trackinfo these three become "", so no earlier item's values remain in them.
        if(trackinfo != null) {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
