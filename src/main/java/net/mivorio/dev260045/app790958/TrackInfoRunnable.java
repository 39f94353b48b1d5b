package net.mivorio.dev260045.app790958;

/**
 * This shows the same display as TrackInfoLoadedHandler with a null result, except that
 * access$5500 runs before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final Radio230673 radio;
    final AudioItem item;

    TrackInfoRunnable(Radio230673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio230673.access$5300(radio);
        Radio230673.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio230673.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
