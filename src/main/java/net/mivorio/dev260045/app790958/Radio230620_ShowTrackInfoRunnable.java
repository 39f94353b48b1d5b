/*
 * Opens track-info dialog 2 for one item with no looked-up metadata, after closing dialog 3 and
 * dropping the pending task and item.
 */
package net.mivorio.dev260045.app790958;

final class Radio230620_ShowTrackInfoRunnable implements Runnable {
    final Radio230620 radio;
    final AudioItem val$item;

    Radio230620_ShowTrackInfoRunnable(Radio230620 fragment, AudioItem item) {
        this.radio = fragment;
        this.val$item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // Only the title and description are filled.
        radio.trackInfoTitle = val$item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left from an
        // earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
