/*
 * Fills the activity's track-info fields from the held item and the loaded TrackInfo, then shows
 * dialog 2; a null TrackInfo leaves artist, album and year empty.
 */
package net.mivorio.dev260045.app790958;

final class Radio230550_TrackInfoLoadCallback implements LoadCallback {
	final Radio230550 owner;
    final AudioItem track;

	Radio230550_TrackInfoLoadCallback(Radio230550 context, AudioItem track) {
		owner = context;
		this.track = track;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
        owner.removeDialog(3);
        // The task and item are cleared first, so the activity holds no reference to this finished
        // lookup while dialog 2 is open.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = track.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) displays it.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
