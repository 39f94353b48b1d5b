/*
 * A Runnable that removes dialog 3 from the given Radio230659 and clears its pending track-info
 * task and item. It fills the track-info fields from the AudioItem's title and description,
 * empties the rest, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class TrackInfoFallback implements Runnable {
    final Radio230659 radio;
    final AudioItem item;

    TrackInfoFallback(Radio230659 radioIn, AudioItem itemIn) {
        radio = radioIn;
        item = itemIn;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
