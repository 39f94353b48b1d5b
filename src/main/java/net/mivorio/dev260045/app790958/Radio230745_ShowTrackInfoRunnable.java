/*
 * Shows the track info dialog for one item when no details were fetched: after dialog 3 is removed
 * and the pending item and task are cleared, only the item's title and description are set, scroll
 * goes to 0, and dialog 2 opens.
 */
package net.mivorio.dev260045.app790958;

final class Radio230745_ShowTrackInfoRunnable implements Runnable {
    final Radio230745 radio;
    final AudioItem item;

    Radio230745_ShowTrackInfoRunnable(Radio230745 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
        // The track fields are always blank.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
