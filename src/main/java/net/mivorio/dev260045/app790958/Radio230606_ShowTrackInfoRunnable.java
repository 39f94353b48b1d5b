/*
 * Shows track-info dialog 2 for one item when no metadata was looked up, clearing the pending task
 * and item and blanking every field except title and description.
 */
package net.mivorio.dev260045.app790958;

final class Radio230606_ShowTrackInfoRunnable implements Runnable {

    final Radio230606 owner;
    final AudioItem item;

    Radio230606_ShowTrackInfoRunnable(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends the same way as a null result in Radio230606_TrackInfoLoadCallback.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // The shoutcast text is blanked too, so no value from an earlier display remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
