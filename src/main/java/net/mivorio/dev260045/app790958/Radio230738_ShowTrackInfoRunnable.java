/*
 * Shows dialog 2 for an item whose only known details are its own title and description. Artist,
 * album, year and shoutcast text are set to empty strings and the scroll position to 0.
 */
package net.mivorio.dev260045.app790958;

final class Radio230738_ShowTrackInfoRunnable implements Runnable {
    final Radio230738 this$0;
    final AudioItem val$item;

    Radio230738_ShowTrackInfoRunnable(Radio230738 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The task and item references are cleared before the fields are written, matching the
        // load callback's order.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
