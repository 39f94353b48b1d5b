/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev260045.app790958:
//            Radio230543

final class TrackInfoFailureToast
    implements Runnable
{

    final Radio230543 owner;

    TrackInfoFailureToast(Radio230543 radio230543)
    {
        super();
        owner = radio230543;
    }

    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
