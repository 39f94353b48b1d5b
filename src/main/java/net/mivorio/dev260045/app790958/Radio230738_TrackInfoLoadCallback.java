/*
 * Refills the screen's track info fields for one audio item after its info loads, then shows
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * mbTrack when it is present.
 */
package net.mivorio.dev260045.app790958;

final class Radio230738_TrackInfoLoadCallback implements LoadCallback {
    final Radio230738 this$0;
    final AudioItem val$item;

    Radio230738_TrackInfoLoadCallback(Radio230738 radioToMusicBrainzTrackListener, AudioItem item) {
        this.this$0 = radioToMusicBrainzTrackListener;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo mbTrack) {
        this.this$0.removeDialog(3);
        // trackInfoTask and trackInfoItem are cleared first, so no field is written while they
        // still point at this lookup.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null mbTrack gives empty artist, album and year, so the dialog shows only the title
        // and description.
        if (mbTrack != null) {
            this.this$0.trackInfoArtist = mbTrack.artist;
            this.this$0.trackInfoAlbum = mbTrack.album;
            this.this$0.trackInfoYear = mbTrack.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared so details from an earlier stream do not show for this track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
