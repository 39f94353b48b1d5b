package net.mivorio.dev260045.app790958;

final class TrackInfoLoadedHandler implements LoadCallback {
    final Radio230673 radio;
    final AudioItem item;

    TrackInfoLoadedHandler(Radio230673 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio230673.access$5300(radio);
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio230673.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio230673.access$5500(radio);
        radio.showDialog(2);
    }
}
