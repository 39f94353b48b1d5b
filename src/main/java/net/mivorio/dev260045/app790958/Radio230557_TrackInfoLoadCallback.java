/*
 * Callback run when a track-info load ends: it closes dialog 3, drops the pending task and item,
 * copies the title and description from the item and the artist, album and year from the result,
 * then opens dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230557_TrackInfoLoadCallback implements LoadCallback {
    final Radio230557 this$0;
    final AudioItem val$item;

    Radio230557_TrackInfoLoadCallback(final Radio230557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result is not an error here; trackInfo null still yields the dialog, with "" for
        // artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
