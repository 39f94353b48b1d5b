package net.mivorio.dev260045.app790958;

// Show fallback dialog with radio info
final class TrackInfoFallbackRunnable
        implements Runnable {

    final Radio230599 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio230599 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public void run() {
        // Fills the same fields that TrackInfoLoadCallback does for null track info. Only the
        // title and description come from the item.
        radio.removeDialog(3);
        Radio230599.resetTrackInfoFields(radio);
        Radio230599.startRefreshAnimation(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio230599.populateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
