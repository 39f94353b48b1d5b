package net.mivorio.dev260045.app790958;

// Show fallback dialog with radio info
final class Radio230599_ShowTrackInfoRunnable
        implements Runnable {

    final Radio230599 radio;
    final AudioItem item;

    Radio230599_ShowTrackInfoRunnable(Radio230599 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public void run() {
        // Fills the same fields that Radio230599_TrackInfoLoadCallback does for null track info. Only the
        // title and description come from the item.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingInfoItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
