package net.mivorio.dev260045.app790958;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use it
 * to blink the elapsed time while playback is paused.
 */
public class Blinker {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick runs at once; starting a running blinker changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
