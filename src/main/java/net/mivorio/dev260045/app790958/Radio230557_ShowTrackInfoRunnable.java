/*
 * Runnable that closes dialog 3, clears the pending task and item, fills the track-info fields
 * from the item with empty artist, album, year and Shoutcast text, and opens dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230557_ShowTrackInfoRunnable implements Runnable {
    final Radio230557 this$0;
    final AudioItem val$item;

    Radio230557_ShowTrackInfoRunnable(final Radio230557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Called last, after every field is set, because showDialog runs the activity's dialog
        // create and prepare hooks at once.
        this.this$0.showDialog(2);
    }
}
