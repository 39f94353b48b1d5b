package net.mivorio.dev260045.app790958;

final class TrackInfoResetRunnable implements Runnable {

    final Radio230606 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends the same way as a null result in TrackInfoLoadCallback. The difference is that the
        // next Shoutcast lookup starts before the fields are set.
        owner.removeDialog(3);
        owner.finishTrackInfoLoading();
        owner.loadNextCurrentShoutCastInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
