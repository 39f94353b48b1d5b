/*
 * Fills the activity's track-info fields from an audio item alone, leaving artist, album, year and
 * the Shoutcast text empty, and then shows dialog 2.
 */
package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
// Radio230529, AudioItem

final class Radio230529_ShowTrackInfoRunnable
    implements Runnable
{

    Radio230529_ShowTrackInfoRunnable(Radio230529 playeractivity, AudioItem audioitem)
    {
        this.activity = playeractivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed, not just dismissed, so a later showDialog(3) builds it afresh.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        Radio230529 playeractivity = activity;
        String s = item.title;
        playeractivity.trackInfoTitle = s;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for each newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio230529 activity;
    final AudioItem item;
}
