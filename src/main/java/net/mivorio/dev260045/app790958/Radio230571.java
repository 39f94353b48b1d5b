package net.mivorio.dev260045.app790958;

/**
 * The screen of variant 230571 as far as its track-info listeners reach it.
 */
public class Radio230571 extends TrackInfoScreen {
}
