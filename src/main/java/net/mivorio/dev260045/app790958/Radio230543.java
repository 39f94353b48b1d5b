package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230543 as far as its track-info listeners (PlaybackListener,
 * TrackInfoCallback, ShowTrackInfoTask, TrackInfoFailureToast) reach it.
 */
public class Radio230543 extends TrackInfoScreen {
}
