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
        Radio230659.resetTrackInfoState(radio);
        // This update runs before showingTrackInfo is set to true further down.
        Radio230659.updateTrackInfoVisibility(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio230659.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
