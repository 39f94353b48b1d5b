package net.mivorio.dev260045.app790958;

final class Radio230550$17 implements Runnable {
    final Radio230550 context;
    final AudioItem track;

	Radio230550$17(Radio230550 c, AudioItem track) {
		this.context = c;
        this.track = track;
	}

    @Override
    public final void run() {
        // Fallback path that shows only the track's own title and description.
        context.removeDialog(3);
        Radio230550.clearTrackInfoState(context);
        // Here prepareTrackInfoDialog runs before the fields are set, while the listener path runs
        // it after refreshing the views.
        Radio230550.prepareTrackInfoDialog(context);
        context.trackInfoTitle = track.title;
        context.trackInfoArtist = "";
        context.trackInfoAlbum = "";
        context.trackInfoYear = "";
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = track.description;
        Radio230550.refreshTrackInfoViews(context);
        context.showingTrackInfo = true;
        context.showDialog(2);
    }
}
