package net.mivorio.dev260045.app790958;

// Referenced classes of package net.mivorio.dev260045.app790958:
// Radio230529

final class Radio230529_TrackInfoResultListener implements StreamInfoTask2.ResultListener
{

    /**
     * Keeps the activity and item so a later result can be shown for that item.
     */
    Radio230529_TrackInfoResultListener(Radio230529 playeractivity, AudioItem audioitem)
    {
        this.activity = playeractivity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * The response text is stored only for the two codes checked below; other errors are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        // The response text is kept only for error codes -3 and -1
        if (i != -3 && i != -1)
        {
            return;
        }
        activity.lastBadHtml = s;
    }

    final Radio230529 activity;
    final AudioItem item;
}
