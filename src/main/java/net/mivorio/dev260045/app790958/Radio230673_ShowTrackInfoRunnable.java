/*
 * Fallback that shows dialog 2 for Radio230673 using only the item's title and description. The
 * other track fields are blanked, and infoLoadingTask and pendingItem are nulled first.
 */
package net.mivorio.dev260045.app790958;

/**
 * This shows the same display as Radio230673_TrackInfoLoadCallback with a null result.
 */
final class Radio230673_ShowTrackInfoRunnable implements Runnable {
    final Radio230673 radio;
    final AudioItem item;

    Radio230673_ShowTrackInfoRunnable(Radio230673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoLoadingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // Blanking the Shoutcast text stops text from an earlier display from staying on screen.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), in the same order as in the load callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
