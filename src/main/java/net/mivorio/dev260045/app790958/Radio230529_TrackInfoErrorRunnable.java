/*
 * Runs when the track info lookup fails: it closes dialog 3 and shows a toast. Unlike the success
 * paths, it leaves trackInfoTask and gettingTrackInfo set and does not open dialog 2.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev260045.app790958:
// Radio230529

final class Radio230529_TrackInfoErrorRunnable
    implements Runnable
{

    Radio230529_TrackInfoErrorRunnable(Radio230529 playeractivity)
    {
        activity = playeractivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio230529 activity;
}
