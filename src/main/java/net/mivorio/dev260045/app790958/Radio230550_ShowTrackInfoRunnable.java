/*
 * Closes dialog 3, clears trackInfoTask and trackInfoItem on the activity, then fills the track
 * info fields from the track alone and opens dialog 2.
 */
package net.mivorio.dev260045.app790958;

final class Radio230550_ShowTrackInfoRunnable implements Runnable {
    final Radio230550 context;
    final AudioItem track;

	Radio230550_ShowTrackInfoRunnable(Radio230550 c, AudioItem track) {
		this.context = c;
        this.track = track;
	}

    @Override
    public final void run() {
        // Fallback path that shows only the track's own title and description.
        context.removeDialog(3);
        context.trackInfoTask = null;
        context.trackInfoItem = null;
        context.trackInfoTitle = track.title;
        // These are empty strings rather than null, so values from an earlier lookup are not
        // carried into this dialog.
        context.trackInfoArtist = "";
        context.trackInfoAlbum = "";
        context.trackInfoYear = "";
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = track.description;
        context.trackInfoScrollY = 0;
        context.showingTrackInfo = true;
        context.showDialog(2);
    }
}
