package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230645 as far as its track-info listeners (StreamInfoResultListener,
 * Radio230645$16, FallbackTrackInfoRunnable, Radio230645$18) reach it.
 */
public class Radio230645 extends TrackInfoScreen {
}
