package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230652 as far as its track-info listeners reach it.
 */
public class Radio230652 extends TrackInfoScreen {
}
