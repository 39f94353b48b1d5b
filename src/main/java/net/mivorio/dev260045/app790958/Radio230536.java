package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230536 as far as its track-info listeners reach it.
 */
public class Radio230536 extends TrackInfoScreen {
}
