package net.mivorio.dev260045.app790958;

final class TrackInfoLoadCallback implements LoadCallback {

    final Radio230606 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio230606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty. The dialog then shows only the item's
        // title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.loadNextCurrentShoutCastInfo();
        owner.showDialog(2);
    }
}
