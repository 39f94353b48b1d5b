/*
 * Dismisses dialog 3 on the screen, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230738_TrackInfoErrorRunnable implements Runnable {
    final Radio230738 this$0;

    Radio230738_TrackInfoErrorRunnable(Radio230738 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
