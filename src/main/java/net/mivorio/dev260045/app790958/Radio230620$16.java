package net.mivorio.dev260045.app790958;

final class Radio230620$16 implements LoadCallback {
    final Radio230620 radio;
    final AudioItem val$item;

    Radio230620$16(Radio230620 fragment, AudioItem item) {
        this.radio = fragment;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = val$item.title;
        // A null trackInfo still shows the title and description, with artist, album and year
        // blank.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The Shoutcast field is always cleared on this path. All fields are set before the views
        // are bound and the dialog is shown.
        radio.trackShoutcast = "";
        radio.trackDescription = val$item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoButton();
        radio.showDialog(2);
    }
}
