package net.mivorio.dev260045.app790958;

final class Radio230620$17 implements Runnable {
    final Radio230620 radio;
    final AudioItem val$item;

    Radio230620$17(Radio230620 fragment, AudioItem item) {
        this.radio = fragment;
        this.val$item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike the track-info callback, this refreshes the button before showingTrackInfo is set
        // to true, then fills only the title and description.
        radio.updateTrackInfoButton();
        radio.trackTitle = val$item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = val$item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
