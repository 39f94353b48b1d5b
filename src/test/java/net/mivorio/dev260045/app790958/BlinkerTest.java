/*
 * Checks Blinker's timing on Robolectric's paused main looper: it ticks once at start, then every
 * 500 ms, and stop ends the ticks. A second start must not add another schedule, and a stop made
 * from inside the tick callback must end ticking too.
 */
package net.mivorio.dev260045.app790958;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    @Test
    public void ticksOnTheMainThreadEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(ticks::incrementAndGet);
        blinker.start();
        // The repeated start is part of the check: a second schedule would make the counts below
        // come out higher than 1 and 3.
        blinker.start();
        // idle() runs only tasks that are due now, so only the immediate tick has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks.get());
        // Advancing 1000 ms runs the ticks due at 500 and 1000 ms, so the count is 1 + 2 = 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());
    }

    @Test
    public void aTickThatStopsTheBlinkerIsTheLastTick() {
        AtomicInteger ticks = new AtomicInteger();
        // The one-element array lets the lambda refer to the Blinker it is being passed to.
        Blinker[] blinker = new Blinker[1];
        blinker[0] = new Blinker(() -> {
            ticks.incrementAndGet();
            blinker[0].stop();
        });
        blinker[0].start();
        // Had the stop inside the tick not ended the schedule, 1000 ms would have produced 3
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ticks.get());
    }
}
