package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230645 as far as its track-info listeners (StreamInfoResultListener,
 * Radio230645_TrackInfoLoadCallback, FallbackTrackInfoRunnable, Radio230645_TrackInfoErrorRunnable) reach it.
 */
public class Radio230645 extends TrackInfoScreen {
}
