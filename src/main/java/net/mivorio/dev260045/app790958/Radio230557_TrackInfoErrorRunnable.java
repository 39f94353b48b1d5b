/*
 * Closes dialog 3 and shows the unable_to_get_track_info toast; it leaves the track-info fields,
 * task and item untouched.
 */
package net.mivorio.dev260045.app790958;

import android.widget.Toast;

final class Radio230557_TrackInfoErrorRunnable implements Runnable {
    final Radio230557 this$0;

    Radio230557_TrackInfoErrorRunnable(final Radio230557 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
